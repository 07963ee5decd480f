/*
 * Stand-in for Vitamio's VideoView, a native decoder and renderer, which is not rebuilt here. It
 * draws nothing: start() opens the address over HTTP off the main thread; an answer prepares the
 * video (its length is the sum of an HLS playlist's #EXTINF seconds, 0 for any other body) and
 * calls OnPreparedListener on the main thread; no answer calls OnErrorListener. The position
 * advances with the time spent playing.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class VideoView extends View {

    private final Handler main = new Handler(Looper.getMainLooper());
    private Uri uri;
    private MediaPlayer player;
    private boolean opening;
    private boolean playing;
    private long position;
    private long playingSince;
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnErrorListener onError;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        player = null;
        position = 0;
        playing = false;
    }

    public void start() {
        if (player != null) {
            if (!playing) {
                playing = true;
                playingSince = SystemClock.uptimeMillis();
            }
        } else if (uri != null && !opening) {
            opening = true;
            final String address = uri.toString();
            new Thread() {
                public void run() {
                    open(address);
                }
            }.start();
        }
    }

    private void open(String address) {
        long length = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) {
                    length += (long) (Double.parseDouble(line.substring(8).split(",")[0].trim()) * 1000);
                }
            }
            reader.close();
        } catch (Exception e) {
            main.post(new Runnable() {
                public void run() {
                    opening = false;
                    if (onError != null) {
                        onError.onError(new MediaPlayer(0), 1, 0);
                    }
                }
            });
            return;
        }
        final MediaPlayer prepared = new MediaPlayer(length);
        main.post(new Runnable() {
            public void run() {
                opening = false;
                player = prepared;
                playing = true;
                playingSince = SystemClock.uptimeMillis();
                if (onPrepared != null) {
                    onPrepared.onPrepared(prepared);
                }
            }
        });
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long msec) {
        long length = getDuration();
        position = Math.max(0, length > 0 ? Math.min(msec, length) : msec);
        playingSince = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - playingSince : position;
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    /**
     * Gives a fixed 100 once prepared in this stub, while Vitamio reports how much of the stream
     * is buffered.
     */
    public int getBufferPercentage() {
        return player == null ? 0 : 100;
    }

    public void stopPlayback() {
        position = getCurrentPosition();
        playing = false;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    /**
     * The listener is dropped in this stub, so the end of a video is never reported; Vitamio keeps
     * it and calls it when playback completes. The buffering listener below is dropped the same
     * way.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
    }
}
