/*
 * Checks in the background whether a newer parser package is available and whether ads should be
 * shown. After a five-second pause it loads the downloaded parser package and asks it for its
 * version. It sends that version to the check address and reads the JSON reply. An upgrade yields
 * the download url joined to its description by '?', and the "ad" flag is written into the shared
 * Config state.
 */
package me.mivador.video.polymerization.net;

import android.os.AsyncTask;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

import me.mivador.video.parser.NetAccess;
import me.mivador.video.polymerization.parse.VideoController;
import me.mivador.video.polymerization.sys.Config;
import me.mivador.video.polymerization.sys.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsCheckTask extends AsyncTask<Void, Void, String> {
    private final static String CHECK_URL = "http://check.example/video/parser.htm?c=%1$s";

    /**
     * Falls back to 1 when the version class can't be loaded, created or called, or when its
     * answer isn't a number, so a missing package still gets checked.
     */
    public int getVersion(DexClassLoader dexClassLoader) {
        int version = 1;
        try {
            Class<?> clazz = dexClassLoader.loadClass(Config.VERSION_TOOL);
            Object object = clazz.newInstance();
            Method method = clazz.getMethod("get");
            version = Integer.valueOf(method.invoke(object).toString());
        } catch (Exception e) {
            Logger.e(e);
        }
        return version;
    }

    @Override
    protected String doInBackground(Void... objects) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }

        String result = null;
        DexClassLoader dexClassLoader = new DexClassLoader(VideoController.PARSER_TOOL,
                VideoController.ROOT, null, ClassLoader.getSystemClassLoader());
        int version = getVersion(dexClassLoader);
        // The version fills the %1$s slot of the check address; a null response skips parsing and
        // returns null.
        String response = NetAccess.request(String.format(CHECK_URL, version));
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Only code 1 means an upgrade; any other code, or none, leaves the result null.
                if (jsonObject.has("code") && jsonObject.getInt("code") == 1) {/*可升级*/
                    result = jsonObject.getString("url") + "?" + jsonObject.getString("desc");
                }
                if (jsonObject.has("ad")) {
                    Config.SHOW_AD = jsonObject.getBoolean("ad");
                }
            } catch (JSONException e) {
                Logger.w(response);
                Logger.e(e);
            }
        }
        return result;
    }
}
