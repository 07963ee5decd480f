/*
 * Holds app-wide constants: storage folders, preference names, parser class names, the cache
 * lifetime and the warning keywords. Loading the class picks a writable root folder and then
 * creates the image and m3u8 cache folders under it, so those paths exist once any member of
 * Config has been touched.
 */
package me.mivador.video.polymerization.sys;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Config {

    public static final String PLAYER_PACKAGE  = "me.abitno.vplayer.t";
    public static final String PLAYER_ACTIVITY = "me.abitno.vplayer.VideoActivity";

    /**
     * Static fields start up in text order, so getWritableFolder runs before the two cache paths
     * that are built from ROOT.
     */
    public static final String ROOT            = getWritableFolder() + "/.supper/";
    public static final String IMAGE_CACHE_DIR = ROOT + ".IMAGE/";
    public static final String M3U8_CACHE_DIR  = ROOT + ".m3u8/";

    /**
     * Uses /mnt/sdcard when it is a directory the app can write to, and otherwise the external
     * storage directory.
     */
    private static String getWritableFolder() {
        String sdcard = "/mnt/sdcard";
        File sdcardFile = new File(sdcard);

        if (sdcardFile.isDirectory() && sdcardFile.canWrite()) {
            return sdcard;
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Searched by Util.hasWarningKeyword; a single match in a page is enough.
     */
    public static final ArrayList<String> keywords = new ArrayList<String>() {

        {
            add("喜洋洋");
            add("羊羊");
        }
    };

    public static final String SP               = "data";
    public static final String FIRST_USE        = "x";

    public static final String LAST_CHECK_TIME  = "xx";

    public static final String SEARCH_TOOL      = "me.mivador.video.parser.Search";
    public static final String VERSION_TOOL     = "me.mivador.video.parser.Version";
    public static final String FAVORITES_TOOL   = "me.mivador.video.parser.Favorites";

    /**
     * 1000 × 60 × 60 × 2 = 7,200,000 ms, which is two hours; Util.dexExecute reuses a cached
     * result for this long.
     */
    public static final long   LIST_EXPIRED     = 1000 * 60 * 60 * 2;

    public static boolean      SHOW_AD          = true;

    static {
        File cache = new File(IMAGE_CACHE_DIR);
        if (!cache.isDirectory()) {
            cache.mkdirs();
        }

        File cache_m3u8 = new File(M3U8_CACHE_DIR);
        if (!cache_m3u8.isDirectory()) {
            cache_m3u8.mkdirs();
        }
    }
}
