/*
 * Robolectric tests of PlayerActivity, started by an Intent that carries the address under url
 * and, optionally, a start position under POSITION. The VideoView stub fetches the address over
 * HTTP and takes the video length from the playlist's #EXTINF lines, so the times asserted here
 * come from that playlist and from time elapsed while playing. The tests cover the buffering
 * dialog, the buttons, the seek bar, the volume keys, hiding the controls, resuming after a stop,
 * the back question, the slow-network question and a stream that fails.
 */
package me.mivador.video.polymerization.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.widget.VideoView;

import java.security.Permission;
import java.time.Duration;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerActivityTest extends AppTest {

    static PlayerActivity play(String url) {
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static int image(PlayerActivity player) {
        // Reads which drawable resource the play button was given, which tells the play and pause
        // images apart.
        return shadowOf(((ImageView) player.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsActOnTheVideo() throws Exception {
        PlayerActivity player = play("http://cache.video.qiyi.com/play/qy1001e1.m3u8");
        VideoView video = player.findViewById(R.id.video_view);
        AlertDialog buffering = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(buffering instanceof ProgressDialog);
        // 02:50:00 is the playlist's length as the stub sums it; the total time is shown once the
        // video is prepared.
        await(() -> "02:50:00".equals(text(player, R.id.total_time)));
        assertFalse(buffering.isShowing());
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.pause_selector, image(player));
        await(() -> text(player, R.id.time).length() > 0 && text(player, R.id.process_time).length() > 0);

        player.findViewById(R.id.play).performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.play_selector, image(player));
        // The stub's position stands still while paused, so after the 1.2 s sleep fast-forward
        // moves it by exactly 510000 ms, eight and a half minutes, and rewind brings it back.
        long paused = video.getCurrentPosition();
        Thread.sleep(1200);
        player.findViewById(R.id.ff).performClick();
        assertEquals(paused + 510000, video.getCurrentPosition());
        Thread.sleep(1200);
        player.findViewById(R.id.fr).performClick();
        assertEquals(paused, video.getCurrentPosition());

        SeekBar.OnSeekBarChangeListener drag = shadowOf((SeekBar) player.findViewById(R.id.skbProgress)).getOnSeekBarChangeListener();
        SeekBar bar = player.findViewById(R.id.skbProgress);
        drag.onStartTrackingTouch(bar);
        // Progress is in milliseconds: 3600000 seeks to one hour and shows as 01:00:00, and
        // because the video is still paused the position stays exact.
        drag.onProgressChanged(bar, 3600000, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(3600000, video.getCurrentPosition());
        assertEquals("01:00:00", text(player, R.id.process_time));

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 5 first, so one step down and one step up give 4 and then 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        player.findViewById(R.id.v_down).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.v_up).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View controls = player.findViewById(R.id.control_panel);
        // The controls hide after five seconds without a touch; a touch shows them and starts the
        // five seconds again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, controls.getVisibility());
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void startsAtTheGivenPositionAndResumesWhereItStopped() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", "http://cache.video.qiyi.com/play/qy1001e1.m3u8").putExtra("POSITION", 600000)).setup();
        VideoView video = controller.get().findViewById(R.id.video_view);
        await(() -> video.isPlaying());
        // The check uses at least rather than equals because the stub's position grows with time
        // once playing.
        assertTrue(video.getCurrentPosition() >= 600000);
        video.seekTo(3600000);
        // Leaving and returning through pause, stop and restart must resume from the seeked hour,
        // not from POSITION.
        controller.pause().stop().restart();
        await(() -> video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 3600000);
    }

    @Test
    public void backWhilePlayingAsksBeforeLeaving() throws Exception {
        PlayerActivity player = play("http://share.vrs.sohu.com/sh1001e1/v.m3u8");
        VideoView video = player.findViewById(R.id.video_view);
        await(() -> video.isPlaying());
        // Back while playing pauses the video and asks; cancelling the question resumes playback.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(video.isPlaying());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否停止播放该片？", shadowOf(ask).getMessage());
        ask.cancel();
        await(() -> true);
        assertTrue(video.isPlaying());
    }

    @Test
    public void withoutAStartItAsksWhetherToLeave() throws Exception {
        // create() alone runs only onCreate, and message 6, sent by hand, brings up the
        // slow-network question.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", "http://share.vrs.sohu.com/sh1001e1/v.m3u8"))
                .create().get();
        player.handler.sendEmptyMessage(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该片网络速度太差，是否退出重新选择？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aPlayErrorToastsAndLeaves() throws Exception {
        SecurityManager none = System.getSecurityManager();
        // A JVM-wide manager that permits everything except exit, which it turns into a
        // SecurityException, so the test process survives System.exit and can check its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The stub cannot open an mms address, so the error listener runs. The wait's
            // condition never holds, so the block is expected to end with the exit's exception.
            play("mms://bupt02.video.edu.cn/CCTV-10");
            await(() -> false);
        } catch (SecurityException left) {
            assertEquals("exit 0", left.getMessage());
        } finally {
            // Restored in finally, since the manager affects every later test in the JVM.
            System.setSecurityManager(none);
        }
        assertEquals("该视频无法播放！", toast());
    }
}
