/*
 * Drives playback of a video that is split into segments, using a parser class loaded at runtime.
 * A caller sets the listener, the tool class name and the page url, then calls start. load runs
 * the parser's parse method off the main thread and builds a VideoInfo from the returned JSON. The
 * handler then gives segment urls to the listener, either in order or at a seek time. A timer
 * checks every 30 seconds whether the parsed info has expired and, if so, reloads it quietly. The
 * handler, the task callbacks and VideoInfo share position, info and isBusy.
 */
package me.mivador.video.polymerization.parse;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import me.mivador.video.polymerization.sys.ActivityGlobal;
import me.mivador.video.polymerization.sys.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoController {
    private static final String ERROR = "failed";

    /**
     * 开始播放
     */
    private static final int START_PLAY_COMMAND = 0;
    /**
     * 停止播放
     */
    private static final int EXIT_PLAY_COMMAND = 1;
    /**
     * 定位播放
     */
    private static final int SEEK_COMMAND = 2;
    /**
     * URL过期处理
     */
    private static final int EXPIRED_COMMAND = 3;

    /**
     * Counts consecutive null parser results: after the first attempt up to five retries run, a
     * sixth null result sends the exit command, and success or exit resets it.
     */
    private int retry = 0;

    /**
     * Runs on the timer's own thread, so it only posts EXPIRED_COMMAND and leaves the reload to
     * the handler's thread.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (info != null && info.isExpired()) {
                Logger.w("VideoController.mTimerTask make a new request as expired.");
                mHandler.sendEmptyMessage(EXPIRED_COMMAND);
            }
        }
    };

    /**
     * Needs ActivityGlobal's context to be ready when this class is first loaded; the static block
     * below creates the folder if absent.
     */
    public static final String ROOT = getWritableFolder() + "/.supper/";
    public static final String PARSER_TOOL = ROOT + "parser.apk";
    public static final String PARSER_DEX = ROOT + "parser.dex";

    /**
     * Lets only one parse task run at a time; a load call made while busy is dropped, not queued.
     */
    private boolean isBusy = false;

    static {
        File dir = new File(ROOT);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * The parser is code that the app runs, so it is kept in the app's own folder, where no other
     * app can replace it.
     */
    private static String getWritableFolder() {
        return ActivityGlobal.getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the controller.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_PLAY_COMMAND:
                    // Each get call advances position, so repeated start commands walk the
                    // segments in order; null means the last one was played.
                    Url url = info.get();
                    if (url != null) {
                        toggleListenerOnParsed(url);
                    } else {
                        listener.onExit();
                    }
                    break;
                case SEEK_COMMAND:
                    // A time past the end gives no url, which ends playback like the last item.
                    Url seekUrl = info.get(msg.arg1);
                    if (seekUrl != null) {
                        toggleListenerOnParsed(seekUrl);
                    } else {
                        listener.onExit();
                    }
                    break;
                case EXPIRED_COMMAND:
                    // Reloads without progress callbacks and without restarting, so the current
                    // segment keeps playing while info is replaced.
                    load(false, false);
                    break;
                case EXIT_PLAY_COMMAND:
                    videoUrl = null;
                    retry = 0;
                    listener.onExit();
                    break;
            }

        }
    };
    /**
     * Built from the package file as it is at construction; reloadTools must be called after the
     * file changes for new classes to be seen.
     */
    DexClassLoader dexClassLoader = new DexClassLoader(PARSER_TOOL, ROOT, null,
            ClassLoader.getSystemClassLoader());
    VideoInfo info;
    private Listener listener;
    private int position = 0;
    private String videoUrl;
    private String tool;
    private int seek;

    public VideoController(Context context) {
        Timer timer = new Timer();
        // Checks expiry at once, then every 30 seconds, on a background timer thread.
        timer.schedule(mTimerTask, 0, 30000);
    }

    public void reloadTools() {
        dexClassLoader = new DexClassLoader(PARSER_TOOL, ROOT, null,
                ClassLoader.getSystemClassLoader());
    }

    public void notifyNextPlay() {
        mHandler.sendEmptyMessage(START_PLAY_COMMAND);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setTool(String tool) {
        this.tool = tool;
    }


    /**
     * seek is in seconds: 0 plays from the first segment, and any other value seeks once parsing
     * succeeds. The listener must be set first.
     */
    public void start(int seek) {
        this.seek = seek;
        load(true, true);
    }

    private void load(final boolean showLoading, final boolean startPlay) {
        if (!isBusy) {
            isBusy = true;
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected void onPreExecute() {
                    if (showLoading) {
                        listener.onPreExecute();
                    }
                    Logger.w("AsyncTask.onPreExecute");
                }

                @Override
                protected Object doInBackground(Void... params) {
                    Logger.w("AsyncTask.doInBackground");
                    try {
                        // Loads the class named by tool, creates it with its no-argument
                        // constructor and calls parse with videoUrl and the fixed value 3; the
                        // result is read as JSON text.
                        Class<?> clazz = dexClassLoader.loadClass(tool);
                        Object object = clazz.newInstance();
                        Method method = clazz.getMethod("parse", String.class, Integer.class);
                        return method.invoke(object, videoUrl, 3);
                    } catch (ClassNotFoundException e) {
                        Logger.e(e);
                        return ERROR;
                    } catch (NoSuchMethodException e) {
                        Logger.e(e);
                        return ERROR;
                    } catch (Exception e) {
                        Logger.e(e);
                        // For example, "exception:java.io.IOException: timeout" later splits on
                        // ':' and the toast shows "java.io.IOException".
                        return "exception:" + e;
                    }
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Free before a retry below, which would otherwise find the controller busy.
                    isBusy = false;
                    if (result != null && result.toString().contains("exception")) {
                        ActivityGlobal.showToast("\u89e3\u6790\u89c6\u9891\u65f6\u53d1\u751f\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01\u539f\u56e0\uff1a" + result.toString().split(":")[1]);
                    } else if (ERROR.equals(result)) {
                        ActivityGlobal.showToast("\u6ca1\u6709\u53d1\u73b0\u76f8\u5e94\u7684\u89c6\u9891\u89e3\u6790\u7a0b\u5e8f\uff0c" +
                                "\u8bf7\u68c0\u67e5SD\u5361\u662f\u5426\u63d2\u597d\uff0c\u7136\u540e\u91cd\u65b0\u6253\u5f00\u5e94\u7528\u7a0b\u5e8f\u518d\u8bd5\uff01");

                        // After four seconds onExit runs on this timer's thread, not on the
                        // handler's.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                listener.onExit();
                            }
                        }, 4000);
                    } else if (result != null) {
                        Logger.w("AsyncTask.onPostExecute result successful.");
                        Logger.w(String.valueOf(result));
                        // A malformed string still gives a VideoInfo: parsing stops at the first
                        // bad field, leaving later fields at their defaults and items possibly
                        // empty.
                        info = new VideoInfo(String.valueOf(result));
                        if (startPlay) {
                            if (seek == 0) {
                                mHandler.sendEmptyMessage(START_PLAY_COMMAND);
                            } else {
                                seekTo(seek);
                            }
                        }
                        retry = 0;
                    } else {
                        // The new load starts before retry is incremented; once retry has reached
                        // 5, the exit command resets state instead of retrying.
                        if (5 == retry) {
                            mHandler.sendEmptyMessage(EXIT_PLAY_COMMAND);
                        } else {
                            load(showLoading, startPlay);
                            ++retry;
                            ActivityGlobal.showToast("\u89e3\u6790\u5931\u8d25\uff0c\u6b63\u5728\u8fdb\u884c\u7b2c" + retry + "\u6b21\u91cd\u8bd5....");
                        }
                    }

                    if (showLoading) {
                        listener.onPostExecute();
                    }
                }
            }.execute();
        }
    }

    /**
     * 后回调，控制整个流程，多用于切换
     */
    private void toggleListenerOnParsed(final Url nextUrl) {
        Logger.w("Now play:" + nextUrl);
        // The total length is passed as whole seconds, dropping any fraction.
        listener.onParsed(nextUrl.getUrl(), nextUrl.getSeek(), (int) info.getSeconds(), nextUrl.isNewUrl());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getVideoName() {
        // Needs a successful parse first, since info starts null.
        return info.getName();
    }


    public int getBasePosition() {
        // Returns 0 before the first successful parse.
        return info == null ? 0 : info.getBasePosition();
    }

    public void seekTo(int progress/*时间，秒*/) {
        // Posts instead of seeking directly, so the lookup runs on the handler's thread like
        // normal playback.
        Message message = mHandler.obtainMessage(SEEK_COMMAND, progress, 0);
        mHandler.sendMessage(message);
    }

    /**
     * Asks the parser's getUrl to turn a segment url into a playable one. A failure returns null,
     * but a null result from the parser becomes the text "null" through String.valueOf.
     */
    private String getUrl(String url) {
        String realUrl = null;
        try {
            Class<?> clazz = dexClassLoader.loadClass(tool);
            Object object = clazz.newInstance();
            Method method = clazz.getMethod("getUrl", String.class);
            realUrl = String.valueOf(method.invoke(object, url));
        } catch (Exception e) {
            Logger.e(e);
        }

        return realUrl;
    }

    /**
     * Gets loading start and end only for loads that show progress, plus each playable segment and
     * the end of playback.
     */
    public interface Listener {

        void onPreExecute();

        void onPostExecute();

        boolean isPlaying();

        /**
         * uri is playable, seek is the offset inside that segment, seconds is the whole video's
         * length, and isNew tells whether it differs from the segment just played.
         */
        void onParsed(String uri, int seek/*秒*/, int seconds, boolean isNew);

        void onExit();
    }

    /**
     * Parsed parser output: name, total seconds, an absolute expiry time in milliseconds and the
     * ordered segments.
     */
    class VideoInfo {
        private String name;
        private double seconds;
        private long expired;
        private Vector<Item> items = new Vector<Item>();

        VideoInfo(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                setName(jsonObject.getString("name"));
                setSeconds(jsonObject.getDouble("seconds"));
                setExpired(jsonObject.getLong("expired"));
                JSONArray jsonArray = jsonObject.getJSONArray("items");
                for (int i = 0, len = jsonArray.length(); i < len; ++i) {
                    addItem(new Item(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Logger.e(e);
            }
        }

        public boolean isExpired() {
            // expired is compared with the epoch-millisecond clock, so a missing or zero value
            // means the info is expired at once.
            return System.currentTimeMillis() > expired;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getSeconds() {
            return seconds;
        }

        public void setSeconds(double seconds) {
            this.seconds = seconds;
        }

        public void setExpired(long expired) {
            this.expired = expired;
        }

        public void addItem(Item item) {
            items.add(item);
        }

        /**
         * 后续播放查询接口
         */
        public Url get() {
            // The anonymous subclass's initializer runs after getUrl has resolved the current
            // item, so position ends up pointing at the next segment to play.
            return position >= items.size() ? null : new Url(getUrl(items.get(position).getUrl()), 0, true) {
                {
                    position++;
                }
            };
        }

        /**
         * 定位查询接口
         */
        public Url get(int seek) {
            // Sums segment lengths until the running total passes seek, then turns seek into an
            // offset inside that segment. For example, with lengths 100, 200 and 150 and seek 250,
            // the totals are 100 and then 300, which picks index 1 with offset 200-(300-250)=150.
            String baseUrl = null;
            int position = 0;
            int total = 0;
            for (int i = 0; i < items.size(); ++i) {
                Item item = items.get(i);
                // Compound assignment narrows each addition to int, so fractional lengths are
                // truncated step by step.
                total += item.getSeconds();
                if (total > seek) {
                    position = i;
                    baseUrl = item.getUrl();
                    seek = (int) (item.getSeconds() - (total - seek));
                    break;
                } else if (item.getSeconds() == 0) {/*爱优酷等无时间的视频*/
                    // The last zero-length segment seen becomes a fallback url, with position
                    // staying 0 and seek unchanged.
                    baseUrl = item.getUrl();
                }
            }

            if (baseUrl == null) {
                return null;
            }
            // position holds one past the playing segment, so comparing with position - 1 tells
            // whether the seek stays in the current segment.
            boolean isNewUrl = position != VideoController.this.position - 1;
            VideoController.this.position = position;
            return new Url(getUrl(baseUrl), seek, isNewUrl) {
                {
                    VideoController.this.position++;
                }
            };
        }

        /**
         * 当前视频
         */
        public int getBasePosition() {
            // Sums the lengths of segments before index position - 1, giving the playing segment's
            // start time. Lengths 100 and 200 with position 2 give 100; with position 0 no index
            // matches, so every length is summed.
            int base = 0;
            for (int i = 0; i < items.size(); ++i) {
                if (i == VideoController.this.position - 1) {
                    break;
                }

                Item item = items.get(i);
                base += item.getSeconds();
            }
            return base;
        }

        /**
         * One segment; a missing field leaves that field and the ones after it at their defaults,
         * because the exception is only logged.
         */
        class Item {
            long size;
            double seconds;
            String url;

            public Item(JSONObject jsonObject) {
                try {
                    setSize(jsonObject.getLong("size"));
                    setSeconds(jsonObject.getDouble("seconds"));
                    setUrl(jsonObject.getString("url"));
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            public void setSize(long size) {
                this.size = size;
            }

            public double getSeconds() {
                return seconds;
            }

            public void setSeconds(double seconds) {
                this.seconds = seconds;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }

    /**
     * Inside this class it shadows the package-level Url: it holds a playable address, a start
     * offset in seconds and whether it is a different segment from the last one.
     */
    class Url {
        private String url;
        private int seek;
        private boolean newUrl = true;

        Url(String url, int seek, boolean newUrl) {
            this.url = url;
            this.seek = seek;
            this.newUrl = newUrl;
        }

        public String getUrl() {
            return url;
        }

        public int getSeek() {
            return seek;
        }

        public boolean isNewUrl() {
            return newUrl;
        }

        @Override
        public String toString() {
            return "Url{" +
                    "url='" + url + '\'' +
                    "\nseek=" + seek +
                    '}';
        }
    }
}
