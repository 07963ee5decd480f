/*
 * Plays a video from an address passed in the launching intent, in a full-screen landscape screen
 * whose control bar and title strip hide themselves. A handler on the main thread makes the
 * visible changes: showing and hiding the bars, the clock, the progress text, the loading dialog
 * and the timeout prompt. It is fed by a one-second timer task, the player callbacks, and the
 * touch, key, seek-bar and button listeners. onCreate must set up the views, the formatter and the
 * timer before onStart calls start(), which shows the loading dialog, sets the address, seeks,
 * starts playback and arms a sixty-second load check. Exiting, reaching the end or a playback
 * error ends the whole process.
 */
package me.mivador.video.polymerization.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.parse.Constants;
import me.mivador.video.polymerization.sys.ActivityGlobal;
import me.mivador.video.polymerization.sys.Logger;

/**
 * Player state lives in fields shared by the main thread and the timer thread: currentPosition and
 * duration feed the seek buttons, isBuffering gates the timer's progress updates, and mDragging
 * changes how show() treats the bars.
 */
public class PlayerActivity extends CustomActivity {
    /**
     * 影片路径
     */
    private String url;
    /**
     * 起始播放的位置(上次播放的位置)
     */
    private int seek;
    /**
     * 播放按钮
     */
    private ImageView playButton;
    /**
     * 视频View
     */
    private VideoView videoView;
    /**
     * 下面控制栏显示动画与隐藏动画
     */
    private Animation bottomShow, bottomHide;
    /**
     * 上面标题与时间显示动画与隐藏动画
     */
    private Animation topShow, topHide;
    /**
     * 标题(片名)
     */
    private TextView name;
    /**
     * 当前时间(系统时间)
     */
    private TextView time;
    /**
     * 进度时间(播放进度时间)
     */
    private TextView processTime;
    /**
     * 进度条
     */
    private SeekBar skbProgress;
    /**
     * 进度框
     */
    private ProgressDialog progressDialog;

    /**
     * One reusable builder and formatter pair for stringForTime; the builder is cleared before
     * each format, so every call writes into the same buffer.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Runs the clock and progress updates and the load timeout; cancelled when the screen is
     * destroyed.
     */
    private Timer mTimer;

    /**
     * 消息数据
     */
    private static final int        HIDE_CONTROL            = 0;
    private static final int        SHOW_CONTROL            = 1;
    private static final int        UPDATE_LOCAL_TIME       = 2;
    private static final int        UPDATE_PROCESS_TIME     = 3;
    private static final int        SHOW_PROGRESS_DIALOG    = 4;
    private static final int        HIDE_PROGRESS_DIALOG    = 5;
    private static final int        LOAD_FAIL               = 6;
    /**
     * Milliseconds the bars stay up after a touch, the end of a drag or preparation, before
     * HIDE_CONTROL hides them.
     */
    private static final int       CONTROL_VIEW_DELAY_TIME = 5000;

    /**
     * 消息处理，用于UI变更
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the thread that created the handler, the main thread for this
            // field; messages come from the timer task, the player listeners, show() and start().
            switch (msg.what) {
                /**
                 * 隐藏控制条
                 */
                case HIDE_CONTROL: {
                    View control = findViewById(R.id.control_panel);
                    // The isShown check keeps a repeated HIDE_CONTROL from replaying the hide
                    // animation on bars that are already gone.
                    if (control.isShown()) {
                        View desc = findViewById(R.id.desc);
                        control.setVisibility(View.GONE);
                        control.startAnimation(bottomHide);
                        desc.setVisibility(View.GONE);
                        desc.startAnimation(topHide);
                    }
                    break;
                }
                /**
                 * 显示控制条
                 */
                case SHOW_CONTROL: {
                    View control = findViewById(R.id.control_panel);
                    if (!control.isShown()) {
                        View desc = findViewById(R.id.desc);
                        control.setVisibility(View.VISIBLE);
                        control.startAnimation(bottomShow);
                        desc.setVisibility(View.VISIBLE);
                        desc.startAnimation(topShow);
                    }
                    break;
                }
                /**
                 * 显示当前时间
                 */
                case UPDATE_LOCAL_TIME:
                    // Skips the clock when the title strip is hidden or ActivityGlobal reports
                    // this screen inactive, so the once-a-second messages then change nothing.
                    if (time.isShown() && ActivityGlobal.isActive(PlayerActivity.this))
                        time.setText(new Date().toLocaleString());
                    break;
                /**
                 * 显示进度时间
                 */
                case UPDATE_PROCESS_TIME:
                    if (processTime.isShown() && ActivityGlobal.isActive(PlayerActivity.this))
                        processTime.setText(stringForTime(msg.arg1));
                    break;
                /**
                 * 显示进度框
                 */
                case SHOW_PROGRESS_DIALOG:
                    if (ActivityGlobal.isActive(PlayerActivity.this)) {
                        // The dialog is built once and then reused, so later messages only change
                        // its text and show it again. It is indeterminate and cancelable, and
                        // cancelling it exits the player.
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.show(PlayerActivity.this, null,
                                    String.valueOf(msg.obj), true, true, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            exitPlayer();
                                        }
                                    });
                        } else {
                            progressDialog.setMessage(String.valueOf(msg.obj));
                            progressDialog.show();
                        }
                    }
                    break;
                /**
                 * 隐藏进度框
                 */
                case HIDE_PROGRESS_DIALOG: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // hide() keeps the dialog object, so a later SHOW_PROGRESS_DIALOG can
                        // reuse it.
                        progressDialog.hide();
                    }
                    break;
                }
                /**
                 * 加载超时，提示是否退出
                 */
                case LOAD_FAIL:
                    // Sent sixty seconds after start(); duration is still 0 only if onPrepared
                    // never ran, so a video that loaded gets no prompt. Confirming exits and
                    // cancelling keeps waiting.
                    if (duration == 0) {
                        ActivityGlobal.alert(PlayerActivity.this, "该片网络速度太差，是否退出重新选择？", true, new ActivityGlobal.AlertCallback() {
                            @Override
                            public void do_something() {
                                exitPlayer();
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    break;
                default: {
                    break;
                }
            }
        }

    };

    /**
     * 当前播放的位置
     */
    private int currentPosition = 0;
    /**
     * 视频时间长度
     */
    private int duration = 0;
    /**
     * 是否正在下载数据
     */
    private Boolean isBuffering = false;

    /**
     * 时间与进度更新计时器
     */
    private TimerTask mTimerTask  = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(UPDATE_LOCAL_TIME);
            // Runs on the Timer's own thread; the clock message goes out every tick, while
            // progress updates happen only when isBuffering is false.
            try {
                synchronized (isBuffering) {
                    if (!isBuffering) {
                        // Turns the buffered percentage into milliseconds so it shares the seek
                        // bar's scale, whose max is the duration: 40% of a 600000 ms video gives
                        // 240000.
                        int buffer = (int) (videoView.getBufferPercentage()
                                * videoView.getDuration() / 100);
                        skbProgress.setSecondaryProgress(buffer);
                        // currentPosition is also what the fast-forward and rewind buttons step
                        // from.
                        currentPosition = (int) videoView.getCurrentPosition();
                        skbProgress.setProgress(currentPosition);
                        Message message = handler.obtainMessage(UPDATE_PROCESS_TIME, currentPosition, 0);
                        handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                // The exception is logged and swallowed, because an exception escaping a TimerTask
                // would end the Timer thread and stop all later ticks.
                Logger.e(e);
            }
        }
    };

    /**
     * 控制条按钮Click事件
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                /*降低音量*/
                case R.id.v_down:
                    // Steps the media stream volume down one notch and shows the system volume UI;
                    // the v_up case does the same upward.
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                    break;
                /*上调音量*/
                case R.id.v_up:
                    AudioManager audioManager2 = (AudioManager) getSystemService(AUDIO_SERVICE);
                    audioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                    break;
                /*快退*/
                case R.id.fr:
                    // Jumps back by 5% of the duration from the last position the timer recorded:
                    // at 100000 ms in a 600000 ms video it seeks to 70000.
                    videoView.seekTo((int) (currentPosition - duration * 0.05));
                    playButton.setImageResource(R.drawable.pause_selector);
                    break;
                /*播放、暂停*/
                case R.id.play:
                    // Toggles on the player's actual state; the icon shows the action the next tap
                    // will take.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playButton.setImageResource(R.drawable.play_selector);
                    } else {
                        videoView.start();
                        playButton.setImageResource(R.drawable.pause_selector);
                    }
                    break;
                /*快进*/
                case R.id.ff:
                    // The same 5% step forward: at 100000 ms in a 600000 ms video it seeks to
                    // 130000.
                    videoView.seekTo((int) (currentPosition + duration * 0.05));
                    playButton.setImageResource(R.drawable.pause_selector);
                    break;
                /*返回*/
                case R.id.exit:
                    exitPlayer();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 是否正在拖动进度条
     */
    private boolean mDragging = false;
    /**
     * 进度条事件
     */
    private SeekBar.OnSeekBarChangeListener skbProgressSeekBarChangeListener	= new SeekBar.OnSeekBarChangeListener() {
        // Last position the user dragged to; only user changes set it, so the timer's setProgress
        // calls never overwrite the seek target.
        private int progress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (fromuser) {
                this.progress = progress;
                // Shows the dragged-to time live, before any seek happens.
                processTime.setText(stringForTime(progress));
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // mDragging is set first, so show() takes its direct branch and makes both bars
            // visible without animation; that branch ignores the timeout argument.
            mDragging = true;
            show(3600000);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before show() so the normal path schedules the five-second hide. If the user
            // made no change during this drag, progress still holds the previous drag's value, or
            // 0 on the first drag.
            mDragging = false;
            show(CONTROL_VIEW_DELAY_TIME);
            Logger.w("seek to:"+progress);
            videoView.seekTo(progress);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only when the decoder library check returns true; otherwise no
        // views, listeners or timer are set up.
        if (LibsChecker.checkVitamioLibs(this,R.string.init_decoders,R.raw.libarm)) {
            // A window feature must be requested before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.player);
            videoView = (VideoView) this.findViewById(R.id.video_view);
            /**
             * 初始化进度条
             */
            skbProgress = (SeekBar) findViewById(R.id.skbProgress);
            skbProgress.setOnSeekBarChangeListener(skbProgressSeekBarChangeListener);
            playButton = (ImageView) findViewById(R.id.play);
            /**
             * 初始化动画
             */
            bottomShow = AnimationUtils.loadAnimation(this, R.anim.bottom_control_show);
            bottomHide = AnimationUtils.loadAnimation(this, R.anim.bottom_control_hide);
            topShow = AnimationUtils.loadAnimation(this, R.anim.top_desc_show);
            topHide = AnimationUtils.loadAnimation(this, R.anim.top_desc_hide);
            /**
             * 初始化标题与时间
             */
            name = (TextView) findViewById(R.id.name);
            time = (TextView) findViewById(R.id.time);
            processTime = (TextView) findViewById(R.id.process_time);
            initialViewListener();
            // The address and starting position come from the launching intent; the position
            // defaults to 0.
            url = getIntent().getStringExtra(Constants.URL);
            seek = getIntent().getIntExtra(Constants.POSITION, 0);
            mFormatBuilder = new StringBuilder();
            mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
            mTimer = new Timer();
            // The task starts at once and repeats every 1000 ms; start() later adds its one-shot
            // timeout to this same timer.
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }

    /**
     * Wires the six control buttons to one shared click listener and attaches the player
     * callbacks; videoView must already be looked up.
     */
    private void initialViewListener() {
        findViewById(R.id.v_down).setOnClickListener(buttonClickListener);
        findViewById(R.id.v_up).setOnClickListener(buttonClickListener);
        findViewById(R.id.fr).setOnClickListener(buttonClickListener);
        findViewById(R.id.play).setOnClickListener(buttonClickListener);
        findViewById(R.id.ff).setOnClickListener(buttonClickListener);
        findViewById(R.id.exit).setOnClickListener(buttonClickListener);

        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnBufferingUpdateListener(bufferingUpdateListener);
    }

    /**
     * 播放完成
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Reaching the end kills the whole process at once.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    /**
     * 播放错误
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Logs the error codes, tells the user the video can't be played, clears
            // ActivityGlobal.showing, then exits.
            Logger.w("MediaPlayer.OnErrorListener:what,"+what+",extra:"+extra);
            ActivityGlobal.showToast("该视频无法播放！");
            ActivityGlobal.showing = false;
            exitPlayer();
            return false;
        }
    };
    /**
     * 播放前准备
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Clearing isBuffering lets the timer's progress updates run.
            isBuffering = false;
            // Only the first preparation reads the duration; a later one keeps the value already
            // set.
            if (duration == 0) {
                duration = (int) mediaPlayer.getDuration();
            }
            // The seek bar works in milliseconds, so progress, secondary progress and seek targets
            // all share this scale.
            skbProgress.setMax(duration);
            ((TextView) findViewById(R.id.total_time)).setText(stringForTime(duration));
            playButton.setImageResource(R.drawable.pause_selector);
            Message message = handler.obtainMessage(HIDE_CONTROL);
            // The bars hide five seconds after playback is ready, and the loading dialog closes at
            // once.
            handler.sendMessageDelayed(message, CONTROL_VIEW_DELAY_TIME);
            handler.sendEmptyMessage(HIDE_PROGRESS_DIALOG);
        }
    };
    /**
     * 缓冲更新
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        start();
    }

    /**
     * Shows the loading dialog through the handler, points the player at the address, seeks to
     * seek and starts. Each onStart calls this, so each one also schedules another sixty-second
     * LOAD_FAIL check on the shared timer.
     */
    private void start() {
        Message message = handler.obtainMessage(SHOW_PROGRESS_DIALOG, getString(R.string.video_watch_buffering));
        handler.sendMessage(message);
        videoView.setVideoURI(Uri.parse(url));
        // Starts at the given position, or where the user left off before a stop.
        videoView.seekTo(seek);
        videoView.start();
        // 加载超时检测
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(LOAD_FAIL);
            }
        }, 60000);
    }

    /**
     * 显示控制条
     */
    private void show(int timeout) {
        // On the normal path, shows the bars only if hidden and replaces any pending hide with one
        // after timeout ms; a timeout of 0 leaves pending hides as they are and schedules none.
        if (!mDragging) {
            if (!findViewById(R.id.control_panel).isShown()) {
                handler.sendEmptyMessage(SHOW_CONTROL);
            }
            Message msg = handler.obtainMessage(HIDE_CONTROL);
            if (timeout != 0) {
                handler.removeMessages(HIDE_CONTROL);
                handler.sendMessageDelayed(msg, timeout);
            }
        } else {
            // While dragging, both bars are set visible directly, with no animation and no hide
            // scheduled.
            View v = findViewById(R.id.control_panel);
            v.setVisibility(View.VISIBLE);
            v = findViewById(R.id.desc);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 触摸屏幕显示控制条
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the bars and restarts the five-second hide; returning true consumes the
        // event.
        show(CONTROL_VIEW_DELAY_TIME);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Trackball motion does the same but returns false, leaving the event unconsumed.
        show(CONTROL_VIEW_DELAY_TIME);
        return false;
    }

    private void exitPlayer(){
        // Stops playback if it is running, asks for a garbage collection, then kills this process
        // and calls System.exit(0).
        if(videoView.isPlaying()){
            videoView.stopPlayback();
        }
        System.gc();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next onStart sets the address again, so it resumes from here.
        seek = (int) videoView.getCurrentPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.w("Player release.");
        // Cancelling the timer drops the once-a-second task and any pending LOAD_FAIL check.
        mTimer.cancel();
        videoView.destroyDrawingCache();
    }

    private String stringForTime(int timeMs) {
        // Turns milliseconds into a clock string that always has an hours field, dropping
        // fractions of a second: 3725000 ms gives 01:02:05 and 125000 ms gives 00:02:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Clearing the shared builder first keeps earlier results from being prepended to this
        // one.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("00:%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back while playing pauses and asks for confirmation, where confirming exits and
        // cancelling resumes; back while paused or not yet playing exits at once. Other keys get
        // the default handling.
        if (KeyEvent.KEYCODE_BACK == keyCode){
            if (videoView.isPlaying()){
                videoView.pause();
                playButton.setImageResource(R.drawable.play_selector);
                ActivityGlobal.alert(this, getString(R.string.app_name), "是否停止播放该片？", true, R.string.sure, R.string.cancel, new ActivityGlobal.AlertCallback() {
                    @Override
                    public void do_something() {
                        exitPlayer();
                    }
                    @Override
                    public void onCancel() {
                        videoView.start();
                        playButton.setImageResource(R.drawable.pause_selector);
                    }
                });
            }else{
                exitPlayer();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
