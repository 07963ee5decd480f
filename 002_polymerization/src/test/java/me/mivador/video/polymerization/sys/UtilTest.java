/*
 * Tests Util.dexExecute and Util.downLoad. dexExecute runs a method of a parser class loaded from
 * PARSER_TOOL and caches its result, with a time, in the dexExecute preferences. downLoad is
 * checked on failed downloads. Request counts come from SiteServer, so its list is cleared first.
 */
package me.mivador.video.polymerization.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.Map;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.parse.VideoController;

import org.json.JSONObject;
import org.junit.Test;

import stubs.SiteServer;

public class UtilTest extends AppTest {

    static final String LIST = "http://so.tv.sohu.com/list_p12_p2_p3_p4-1_p5_p6_p75_p82_p9-1_p101_p11.html";

    @Test
    public void dexExecuteKeepsResultsTwoHoursAndGivesNullOnFailure() throws Exception {
        DexClassLoader loader = new DexClassLoader(VideoController.PARSER_TOOL, VideoController.ROOT, null, ClassLoader.getSystemClassLoader());
        SiteServer.requests.clear();
        // The first call reaches the site once; the identical second call is answered from the
        // cache, so there is still one request.
        String list = Util.dexExecute(loader, "me.mivador.video.parser.Sohu", "list", LIST);
        assertEquals("士兵突击", new JSONObject(list).getJSONArray("videos").getJSONObject(0).getString("name"));
        assertEquals(list, Util.dexExecute(loader, "me.mivador.video.parser.Sohu", "list", LIST));
        assertEquals(1, SiteServer.requests.size());

        SharedPreferences cache = ActivityGlobal.getContext().getSharedPreferences("dexExecute", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
            // Back-dates each stored time by LIST_EXPIRED plus 1 ms, just past the limit, so the
            // next call fetches again: two requests, same result.
            if (entry.getKey().endsWith("time")) {
                cache.edit().putLong(entry.getKey(), System.currentTimeMillis() - Config.LIST_EXPIRED - 1).commit();
            }
        }
        assertEquals(list, Util.dexExecute(loader, "me.mivador.video.parser.Sohu", "list", LIST));
        assertEquals(2, SiteServer.requests.size());

        // An unknown class and a parse that fails both give null rather than throwing.
        assertNull(Util.dexExecute(loader, "me.mivador.video.parser.Missing", "list", LIST));
        assertNull(Util.dexExecute(loader, "me.mivador.video.parser.Qiyi", "parse", "http://check.example/video/parser.htm?c=99", 0));
        assertTrue(cache.getAll().size() == 2);
    }

    @Test
    public void aFailedDownloadLeavesNoFileBehind() {
        String folder = VideoController.ROOT;
        assertNull(Util.downLoad(folder, "http://m.letv.com/missing", ".apk", "missing", true));
        // The file checked is the folder, name and extension joined; none is left after the failed
        // apk download.
        assertFalse(new File(folder + "missing.apk").exists());
        assertNull(Util.downLoad(folder, "http://m.letv.com/cut/lt1001.png", ".png", "cut", false));
        assertNull(Util.downLoad(folder, "http://m.letv.com/cut/lt1001.png", ".png", "cut", false));
    }
}
