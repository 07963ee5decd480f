/*
 * Stand-in for Vitamio's MediaPlayer, the native decoder, which is not rebuilt here: it carries
 * the listener types and the length the stand-in VideoView read from the stream.
 */
package io.vov.vitamio;

public class MediaPlayer {

    private final long duration;

    public MediaPlayer(long duration) {
        this.duration = duration;
    }

    /** Length in milliseconds, 0 when the stream did not tell. */
    public long getDuration() {
        return duration;
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }
}
