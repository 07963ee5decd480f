/*
 * Tests VideoController with a Listener that only records what it is told. A parse that keeps
 * failing ends in onExit after its retries. A Tv parse of inline JSON info plays, seeks within the
 * video and exits past its end.
 */
package me.mivador.video.polymerization.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import me.mivador.video.polymerization.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.SiteServer;

public class VideoControllerTest extends AppTest {

    /** Keeps what the controller tells the player. */
    static class Player implements VideoController.Listener {
        /**
         * Holds the last onParsed call as uri@seek/seconds, which the seek test matches on its
         * end; null means nothing has played.
         */
        String played;
        int exits;

        public void onPreExecute() {
        }

        public void onPostExecute() {
        }

        public boolean isPlaying() {
            return played != null;
        }

        public void onParsed(String uri, int seek, int seconds, boolean isNew) {
            played = uri + "@" + seek + "/" + seconds;
        }

        public void onExit() {
            exits++;
        }
    }

    static VideoController controller(Player player, String tool, String videoUrl) {
        VideoController controller = new VideoController(RuntimeEnvironment.getApplication());
        controller.setListener(player);
        controller.setTool(tool);
        controller.setVideoUrl(videoUrl);
        return controller;
    }

    @Test
    public void aFailedParseIsTriedFiveTimesMoreThenThePlayerExits() throws Exception {
        Player player = new Player();
        SiteServer.requests.clear();
        // The check page at c=99 makes the Qiyi parse fail, so each try shows up as one request to
        // it.
        controller(player, "me.mivador.video.parser.Qiyi", "http://check.example/video/parser.htm?c=99").start(0);
        await(() -> player.exits > 0);
        // Six requests: the first try and five more, the count the test name states.
        assertEquals(6, SiteServer.requests.stream().filter(r -> r.equals("check.example/video/parser.htm?c=99")).count());
        assertNull(player.played);
    }

    @Test
    public void aSeekWithinTheVideoPlaysFromThereAndPastItsEndExits() throws Exception {
        Player player = new Player();
        // One item of 100 seconds, with expired set to Long.MAX_VALUE, the latest possible time.
        String info = "{\"name\":\"中央10套\",\"seconds\":100,\"expired\":" + Long.MAX_VALUE
                + ",\"items\":[{\"size\":1,\"seconds\":100,\"url\":\"mms://bupt02.video.edu.cn/CCTV-10\"}]}";
        VideoController controller = controller(player, "me.mivador.video.parser.Tv", info);
        controller.start(0);
        await(() -> player.played != null);
        assertEquals("中央10套", controller.getVideoName());
        controller.seekTo(50);
        await(() -> player.played.endsWith("@50/100"));
        // 200 is past the 100 seconds, so the controller calls onExit instead of playing.
        controller.seekTo(200);
        await(() -> player.exits > 0);
    }
}
