/*
 * Calls each site parser's static filters, list, getSet and parse after SiteServer is started once
 * for the class, and reads every result back through org.json by parsing its toString text or the
 * JSON text returned, so a change in how Filter, Page, Set or Video write JSON shows up here. Also
 * checks Version's panel list, DocumentUtils' helpers and NetAccess.
 */
package me.mivador.video.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SiteServer;

/**
 * Each parser's public calls against the stand-in sites, read back as JSON the way the app reads
 * them.
 */
public class SiteParsersTest {

    @BeforeClass
    public static void sites() throws Exception {
        SiteServer.start();
    }

    /**
     * Each model class prints itself as JSON, so parsing toString is how fields without getters
     * are reached.
     */
    static JSONObject json(Object o) throws Exception {
        return new JSONObject(o.toString());
    }

    static String url(Filter filter) throws Exception {
        return json(filter).getString("url");
    }

    static JSONArray videos(Page page) throws Exception {
        return json(page).getJSONArray("videos");
    }

    /**
     * getSet returns JSON text, read as an object holding a "sets" array.
     */
    static JSONArray sets(String getSet) throws Exception {
        return new JSONObject(getSet).getJSONArray("sets");
    }

    /**
     * Builds a one-element array in the text form getSet takes, e.g. [{"name":"a","url":"b"}].
     */
    static String source(String name, String url) {
        return "[" + new Set(name, url) + "]";
    }

    /**
     * Passes only when Youku.parse throws ParserException; a normal return fails, and any other
     * exception propagates and fails too.
     */
    static void assertThrowsParser(String url) {
        try {
            Youku.parse(url, 0);
            fail("no ParserException for " + url);
        } catch (ParserException expected) {
        }
    }

    @Test
    public void versionListsSixPanelsAsMainActivityReadsThem() throws Exception {
        assertEquals(26, Version.get());
        assertNull(Version.getNotify());
        Object[] panels = Version.panels();
        assertEquals(6, panels.length);
        String[] images = { "qiyi", "youku", "sohu", "qq", "letv", "tv" };
        for (int i = 0; i < panels.length; i++) {
            JSONObject panel = json(panels[i]);
            assertFalse(panel.getString("name").isEmpty());
            assertEquals(images[i], panel.getString("image"));
            // getMethod throws when the named class lacks a public no-argument filters, so each
            // panel's parser must load and expose one; icons are checked in this order.
            Class.forName(panel.getString("parser")).getMethod("filters");
        }
        assertEquals(Tv.class.getName(), json(panels[5]).getString("parser"));
    }

    @Test
    public void letvListsPagesAndFindsEpisodesOrThePlayButton() throws Exception {
        // The first filter's page holds three videos and points at &p=2; the page there has no
        // next, which Page prints as null.
        Page page = Letv.list(url(Letv.filters()[0]));
        assertEquals(3, videos(page).length());
        assertEquals("星际远航", videos(page).getJSONObject(0).getString("name"));
        String next = json(page).getString("next");
        assertTrue(next, next.endsWith("&p=2"));
        Page last = Letv.list(next);
        assertEquals("山间小路", videos(last).getJSONObject(0).getString("name"));
        assertTrue(json(last).isNull("next"));

        // A video's own sets fed back to getSet give one playable address, while a play.php
        // address expands to three episodes.
        JSONArray single = sets(Letv.getSet(videos(page).getJSONObject(0).getJSONArray("sets").toString()));
        assertEquals(1, single.length());
        assertEquals("http://m.letv.com/playvideo.php?id=lt1001", single.getJSONObject(0).getString("url"));
        JSONArray episodes = sets(Letv.getSet(source("家有儿女", "http://m.letv.com/play.php?id=lt2001")));
        assertEquals(3, episodes.length());
        assertEquals("第2集", episodes.getJSONObject(1).getString("name"));
        // Sets without a url come back unchanged, and Letv.parse returns its argument as is.
        assertEquals("[{\"name\":\"x\"}]", sets(Letv.getSet("[{\"name\":\"x\"}]")).toString());
        assertEquals("u", Letv.parse("u", 0));
    }

    @Test
    public void qiyiReadsAlbumsAndPagesByNumber() throws Exception {
        // The second filter's address holds page_number=1; next must be the same address with 2,
        // and that page has no videos.
        String first = url(Qiyi.filters()[1]);
        Page page = Qiyi.list(first);
        JSONObject video = videos(page).getJSONObject(0);
        assertEquals("武林外传", video.getString("name"));
        assertEquals("同福客栈的故事。", video.getString("desc"));
        assertEquals(3, video.getJSONArray("sets").length());
        assertEquals(first.replace("page_number=1", "page_number=2"), json(page).getString("next"));
        assertEquals(0, videos(Qiyi.list(json(page).getString("next"))).length());

        String setRes = video.getJSONArray("sets").toString();
        assertEquals(3, sets(Qiyi.getSet(setRes)).length());
        // parse maps a v address to its m3u8 and yields null, not an exception, for an address it
        // cannot resolve.
        assertEquals("http://cache.video.qiyi.com/play/qy2001e2.m3u8", Qiyi.parse("http://cache.video.qiyi.com/v/qy2001e2", 0));
        assertNull(Qiyi.parse("http://check.example/video/parser.htm?c=99", 0));
    }

    @Test
    public void youkuListsShowsAndParsesEveryKindOfAddress() throws Exception {
        Page page = Youku.list(url(Youku.filters()[0]));
        assertEquals(3, videos(page).length());
        assertTrue(json(page).getString("next").startsWith("http://www.youku.com/v_olist/"));
        Page shows = Youku.list(url(Youku.filters()[1]));
        assertTrue(json(shows).isNull("next"));
        // The show address is used only when the show list mentions show_page; otherwise show
        // stays null.
        String show = shows.toString().contains("show_page") ? "http://www.youku.com/show_page/id_yk2001.html" : null;

        String set = Youku.getSet(source("星火燎原", show));
        assertEquals(3, sets(set).length());
        assertEquals("第1集", sets(set).getJSONObject(0).getString("name"));
        assertEquals("一部年代剧。", new JSONObject(set).getString("desc"));
        String single = videos(page).getJSONObject(0).getJSONArray("sets").toString();
        assertEquals("no content.", new JSONObject(Youku.getSet(single)).getString("desc"));

        String m3u8 = "http://v.youku.com/player/getRealM3U8/vid/%1$s/type/video.m3u8";
        // A v_show address and a show page both end in the same m3u8 pattern: the show page gives
        // v_playlist/fyk2001.html, that gives yk2001e1, which is formatted into the pattern.
        assertEquals(String.format(m3u8, "yk1001"), Youku.parse("http://v.youku.com/v_show/id_yk1001.html", 0));
        assertEquals(String.format(m3u8, "yk2001e1"), Youku.parse(show, 0));
        assertEquals("http://v.youku.com/v_playlist/fyk2001.html", Youku.parseShowPage(show));
        assertEquals("yk2001e1", Youku.parseVPlaylist("http://v.youku.com/v_playlist/fyk2001.html"));
        assertEquals("x", Youku.getUrl("x"));
        // null, another site's address, an unknown show and an unknown playlist must each throw,
        // as must parseNormal for a v_playlist address.
        assertThrowsParser(null);
        assertThrowsParser("http://v.qq.com/cover/qq1001.html");
        assertThrowsParser("http://www.youku.com/show_page/id_none.html");
        assertThrowsParser("http://v.youku.com/v_playlist/fzz9999.html");
        try {
            Youku.parseNormal("http://v.youku.com/v_playlist/fyk2001.html");
            fail();
        } catch (ParserException expected) {
        }
    }

    @Test
    public void sohuFollowsRelativeNextLinksAndAlbumLists() throws Exception {
        // The next link must come back as a full address under so.tv.sohu.com.
        Page page = Sohu.list(url(Sohu.filters()[0]));
        assertEquals(3, videos(page).length());
        String next = json(page).getString("next");
        assertTrue(next, next.startsWith("http://so.tv.sohu.com/list_p11"));
        assertEquals("疯狂的石头", videos(Sohu.list(next)).getJSONObject(0).getString("name"));
        // A missing page yields an empty page, not an exception.
        assertEquals("{\"videos\":[],\"next\":null}", Sohu.list("http://so.tv.sohu.com/missing").toString());

        String set = Sohu.getSet(source("士兵突击", "http://tv.sohu.com/s/sh2001.shtml"));
        assertEquals(3, sets(set).length());
        // The episode url is a bare id, which parse turns into a share address, e.g. sh2001e3 to
        // .../sh2001e3/v.m3u8.
        assertEquals("sh2001e3", sets(set).getJSONObject(2).getString("url"));
        // The description keeps its inner quotes, so getSet's text must escape them for this parse
        // to succeed.
        assertEquals("一个士兵的成长：\"不抛弃，不放弃\"。", new JSONObject(set).getString("desc"));
        assertEquals("http://share.vrs.sohu.com/sh2001e3/v.m3u8", Sohu.parse("sh2001e3", 0));
    }

    @Test
    public void qqPacksTheFileAndSkipsHostsThatAreDown() throws Exception {
        Page page = QQ.list(url(QQ.filters()[0]));
        assertEquals(3, videos(page).length());
        Page last = QQ.list(json(page).getString("next"));
        assertEquals(1, videos(last).length());
        assertTrue(json(last).isNull("next"));

        JSONArray sets = sets(QQ.getSet(source("大话西游", "http://v.qq.com/cover/qq1001.html")));
        assertEquals(1, sets.length());
        String data = sets.getJSONObject(0).getString("url");
        // The set url packs the id, the file name and more fields joined by &, which parse turns
        // into an mp4 address with a vkey.
        assertTrue(data, data.startsWith("qq1001&qq1001.mp4&10&"));
        String mp4 = QQ.parse(data, 0);
        // The result must be on the vhot host, which isReal accepts while it rejects vbusy.
        assertTrue(mp4, mp4.startsWith("http://vhot.qqvideo.tc.qq.com/qq1001.mp4?sdtfrom=v2&type=mp4&vkey="));
        String bad = source("x", "http://v.qq.com/missing.html");
        // For a page that cannot be read, getSet returns the given sets unchanged.
        assertEquals(new JSONArray(bad).toString(), sets(QQ.getSet(bad)).toString());
    }

    @Test
    public void tvListsTheChannels() throws Exception {
        // Tv's filter url is a plain key, not an address; its 13 channels carry mms addresses that
        // parse passes through.
        assertEquals("cctv", url(Tv.filters()[0]));
        JSONArray channels = videos(Tv.list("cctv"));
        assertEquals(13, channels.length());
        JSONObject cctv10 = channels.getJSONObject(9);
        assertEquals("中央10套", cctv10.getString("name"));
        assertEquals("mms://bupt02.video.edu.cn/CCTV-10", cctv10.getJSONArray("sets").getJSONObject(0).getString("url"));
        assertEquals(1, sets(Tv.getSet(cctv10.getJSONArray("sets").toString())).length());
        assertEquals("mms://x", Tv.parse("mms://x", 0));
    }

    @Test
    public void tianyiCleansDescriptionsAndListsQualities() throws Exception {
        Page page = Tianyi.list(url(Tianyi.filters()[0]));
        JSONObject first = videos(page).getJSONObject(0);
        assertEquals("火车上的故事。", first.getString("desc"));
        assertEquals("http://yx.tv189.com/l/0_0_0_0_0_0_2_0/2.htm", json(page).getString("next"));
        assertTrue(json(Tianyi.list(json(page).getString("next"))).isNull("next"));

        // getSet expands one video into three qualities, the first the highest and the third the
        // 450P m3u8; another address yields one entry.
        JSONArray qualities = sets(Tianyi.getSet(first.getJSONArray("sets").toString()));
        assertEquals(3, qualities.length());
        assertEquals("超清(手机慎用)", qualities.getJSONObject(0).getString("name"));
        assertEquals("http://pgmsvr.tv189.cn/play/ty1001_450P.m3u8", qualities.getJSONObject(2).getString("url"));
        assertEquals(1, sets(Tianyi.getSet(source("手机", "http://yx.tv189.com/v/ty1002.htm"))).length());
    }

    @Test
    public void searchFindsYoukuVideosByKeyword() throws Exception {
        // Search takes a keyword, not an address; its next is a soku search address, and a keyword
        // with no match gives an empty page.
        Page page = Search.list("星");
        assertEquals(3, videos(page).length());
        String next = json(page).getString("next");
        assertTrue(next, next.startsWith("http://www.soku.com/search_video/q_"));
        JSONObject show = videos(Search.list(next)).getJSONObject(0);
        assertEquals("星火燎原", show.getString("name"));
        assertEquals(0, videos(Search.list("无此片")).length());

        JSONArray sets = sets(Search.getSet(show.getJSONArray("sets").toString()));
        assertEquals(3, sets.length());
        // The episodes are Youku addresses parsed to Youku's m3u8 form; a soku address it cannot
        // resolve throws.
        assertEquals("http://v.youku.com/player/getRealM3U8/vid/yk2001e2/type/video.m3u8", Search.parse(sets.getJSONObject(1).getString("url"), 0));
        try {
            Search.parse("http://www.soku.com/x", 0);
            fail();
        } catch (ParserException expected) {
        }
    }

    @Test
    public void documentUtilsReadsVariablesAndDownloads() {
        // With both flags true the quotes are dropped ('x' gives x); with both false they stay but
        // the inner = is lost ("y=z" gives "yz"); an absent name gets no key.
        HashMap<String, String> vars = DocumentUtils.getVariables("var a = 'x'; b=\"y=z\";", true, true, "a");
        assertEquals("x", vars.get("a"));
        assertEquals("\"yz\"", DocumentUtils.getVariables("var a = 'x'; b=\"y=z\";", false, false, "b").get("b"));
        assertFalse(DocumentUtils.getVariables("var a = 'x'; b=\"y=z\";", true, true, "c").containsKey("c"));
        assertEquals("\\u4e2d-a", DocumentUtils.chinaToUnicode("中\"a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DocumentUtils.md5("abc"));

        String folder = DocumentUtils.ROOT + "test/";
        // downLoad saves into folder under the given name plus suffix and returns the file path;
        // for an unreachable host or a missing page it returns the url given and leaves no file.
        String png = DocumentUtils.downLoad(folder, "http://m.letv.com/pic/lt1001.png", ".png", "lt1001", true);
        assertEquals(folder + "lt1001.png", png);
        assertTrue(new File(png).length() > 0);
        String missing = "http://nowhere.invalid/x.png";
        assertEquals(missing, DocumentUtils.downLoad(folder, missing, ".png", null, true));
        String notFound = "http://m.letv.com/missing";
        assertEquals(notFound, DocumentUtils.downLoad(folder, notFound, ".png", "missing", true));
        assertFalse(new File(folder + "missing.png").exists());
    }

    @Test
    public void netAccessTellsMissingBusyAndUnreachableAddresses() {
        // isReal is false for a missing page, the vbusy host and an unreachable host; request
        // returns the body, or null when the host cannot be reached.
        assertFalse(NetAccess.isReal("http://m.letv.com/missing"));
        assertFalse(NetAccess.isReal("http://vbusy.qqvideo.tc.qq.com/qq1001.mp4"));
        assertTrue(NetAccess.isReal("http://vhot.qqvideo.tc.qq.com/qq1001.mp4"));
        assertTrue(NetAccess.request("http://share.vrs.sohu.com/sh1001e1/v.m3u8").contains("#EXT-X-ENDLIST"));
        assertNull(NetAccess.request("http://nowhere.invalid/"));
        assertFalse(NetAccess.isReal("http://nowhere.invalid/"));
    }
}
