/*
 * Drives DetailActivity the way a user reaches it: MainActivityTest's launch and tap open a video,
 * the Intent MainActivity started is replayed into a new DetailActivity, and the tests then check
 * the shown text and buttons, the favourites round trip through the main screen's favourite list,
 * and the Intent that playing an episode starts.
 */
package me.mivador.video.polymerization.activity;

import static me.mivador.video.polymerization.activity.MainActivityTest.choose;
import static me.mivador.video.polymerization.activity.MainActivityTest.launch;
import static me.mivador.video.polymerization.activity.MainActivityTest.names;
import static me.mivador.video.polymerization.activity.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.domain.Set;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.sys.Config;
import me.mivador.video.polymerization.sys.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DetailActivityTest extends AppTest {

    /** Opens the detail screen from the intent that tapping the video in the main screen starts. */
    static DetailActivity open(MainActivity main, int position) throws InterruptedException {
        tap(main, position);
        // getNextStartedActivity removes the intent it returns, so each open reads the one this
        // tap started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return opened(Robolectric.buildActivity(DetailActivity.class, intent).setup().get());
    }

    static DetailActivity opened(DetailActivity detail) throws InterruptedException {
        // Waits until favText is shown; the tests read the screen only after that.
        await(() -> detail.favText.isShown());
        return detail;
    }

    static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    static void answer(boolean yes) throws InterruptedException {
        // Clicks the newest dialog's yes or no button, then idles the main looper once so the
        // click's effects are visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> true);
    }

    @Test
    public void detailShowsTheVideoAndOneButtonPerSet() throws Exception {
        MainActivity main = launch();
        // The first video has one set, so a single play button is shown.
        DetailActivity single = open(main, 0);
        assertEquals("霸王别姬", text(single, R.id.title));
        // The description shown is the video's desc followed by the click_play string.
        assertEquals("京剧艺人的一生。" + string(R.string.click_play), text(single, R.id.desc));
        assertEquals(1, single.itemAdapter.getCount());
        assertEquals(string(R.string.play), ((Set) single.itemAdapter.getItem(0)).getName());
        // The picture is cached under the md5 of its address plus .png; the wait ends when that
        // file has data and the image view holds a bitmap 16 pixels wide.
        File picture = new File(Config.IMAGE_CACHE_DIR + Util.md5("http://iface.qiyi.com/pic/qy1001.jpg") + ".png");
        ImageView image = single.findViewById(R.id.image);
        await(() -> picture.length() > 0 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
        // The exit button finishes the screen.
        single.findViewById(R.id.exit).performClick();
        assertTrue(single.isFinishing());

        // After choose(main, 0, 1) the first video has three episodes, one grid cell each.
        choose(main, 0, 1);
        DetailActivity episodes = open(main, 0);
        GridView grid = episodes.findViewById(R.id.items);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("第2集", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
    }

    @Test
    public void favouritesAreSavedListedNewestFirstAndRemoved() throws Exception {
        MainActivity main = launch();
        answer(true);
        DetailActivity first = open(main, 0);
        assertEquals(string(R.string.favorites), text(first, R.id.favorites));
        // Tapping the picture asks to save; after yes a toast confirms it and the label switches
        // to already_favorites.
        first.findViewById(R.id.image).performClick();
        assertEquals(string(R.string.alert_favorites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(true);
        assertEquals(string(R.string.success_favorites), toast());
        assertEquals(string(R.string.already_favorites), text(first, R.id.favorites));
        DetailActivity second = open(main, 1);
        second.findViewById(R.id.image).performClick();
        answer(true);

        // The favourite list shows the newest save first, leaves the filter bar empty and draws no
        // site as selected.
        main.favorite.performClick();
        assertEquals("[活着, 霸王别姬]", names(main).toString());
        assertEquals(0, main.filters.getChildCount());
        ListView panels = main.findViewById(R.id.panel);
        assertEquals(main.getResources().getColor(R.color.panel_background),
                ((ColorDrawable) panels.getAdapter().getView(0, null, panels).findViewById(R.id.panel_item).getBackground()).getColor());

        DetailActivity again = open(main, 0);
        assertEquals(string(R.string.already_favorites), text(again, R.id.favorites));
        // Tapping the picture of a saved video asks to remove it instead; afterwards the list
        // keeps only the other one.
        again.findViewById(R.id.image).performClick();
        assertEquals(string(R.string.remove_alert_favorites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(true);
        assertEquals(string(R.string.remove_success_favorites), toast());
        assertEquals(string(R.string.favorites), text(again, R.id.favorites));
        main.favorite.performClick();
        assertEquals("[霸王别姬]", names(main).toString());
    }

    @Test
    public void playingASetOpensThePlayerWithTheParsedAddress() throws Exception {
        DetailActivity detail = open(launch(), 0);
        // Clicking cell 0 parses that set's address; the player intent carries the result in its
        // url extra.
        detail.gridView.performItemClick(null, 0, 0);
        await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://cache.video.qiyi.com/play/qy1001e1.m3u8", play.getStringExtra("url"));

        // A video built by hand with a set that Qiyi.parse resolves to null must show
        // cannot_parser_video and start no player.
        Video broken = new Video("无地址", null);
        broken.setParser("me.mivador.video.parser.Qiyi");
        broken.setSetRes("[{\"name\":\"无地址\",\"url\":\"http://check.example/video/parser.htm?c=99\"}]");
        DetailActivity nowhere = opened(Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("video", broken)).setup().get());
        nowhere.gridView.performItemClick(null, 0, 0);
        await(() -> string(R.string.cannot_parser_video).equals(toast()));
        // No activity may have been started for the unresolved set.
        assertFalse(shadowOf(nowhere).peekNextStartedActivity() != null);
    }
}
