/*
 * Stand-in for the video sites that the parsers read and for the parser update server
 * (check.example), none of which these machines can reach. One com.sun.net.httpserver server on
 * 127.0.0.1:80 answers by the request's Host header; every page is rendered from catalogue.txt,
 * with paging, in the markup that each parser reads. stubs/hosts points the host names here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * start() must run before any request: it fills the catalogue and parserVersion and builds the
 * image, and handle() then answers on a daemon thread pool. Answers differ from the real hosts in
 * ways the code fixes. Every .png or .jpg address gets the same 16×12 PNG, and a host starting
 * with vbusy. always gets 503. Any runtime failure while building a page, such as an unknown id or
 * a missing parameter, becomes a 404 "not found" rather than a server error. Lists hold at most
 * three entries per page. Play addresses give a synthetic HLS playlist, and the update check
 * offers the file named by the stubs.parser property whenever the query's c is below
 * parserVersion.
 */
public class SiteServer {

    static final int PAGE_SIZE = 3;
    private static final Pattern ID = Pattern.compile("([a-z]{2}\\d{4})(?:e(\\d+))?");

    /** The parser version that the update server holds; read from the catalogue at start. */
    public static int parserVersion;
    /** Every request answered, as host + path and query, oldest first. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final List<Entry> catalogue = new ArrayList<Entry>();
    private static byte[] png;

    static class Entry {
        String site, category, id, name, desc;
        int seconds;
        String[] episodes;
    }

    /**
     * Starts the server once per class loader; later calls do nothing. Where another class loader
     * of this process (such as Robolectric's) already holds the port, that server answers.
     */
    public static synchronized void start() throws IOException {
        if (png != null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                SiteServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            if ("parser".equals(f[0])) {
                parserVersion = Integer.parseInt(f[1]);
                continue;
            }
            Entry e = new Entry();
            e.site = f[0];
            e.category = f[1];
            e.id = f[2];
            e.name = f[3];
            e.desc = f[4];
            e.seconds = Integer.parseInt(f[5]);
            e.episodes = f[6].isEmpty() ? new String[0] : f[6].split(";");
            catalogue.add(e);
        }
        reader.close();
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                image.setRGB(x, y, 0x3070c0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();

        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", SiteServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(host + exchange.getRequestURI());
        Map<String, String> q = params(query);
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = null;
        String text = null;
        try {
            if (path.endsWith(".png") || path.endsWith(".jpg")) {
                type = "image/png";
                body = png;
            } else if (host.startsWith("vbusy.")) {
                status = 503;
                text = "busy";
            } else if (path.endsWith(".m3u8") || path.endsWith(".mp4") || path.startsWith("/playvideo.php")) {
                type = "application/vnd.apple.mpegurl";
                text = playlist(find(host + path + "?" + query));
            } else if ("check.example".equals(host)) {
                if (path.endsWith(".apk")) {
                    type = "application/octet-stream";
                    body = Files.readAllBytes(Paths.get(System.getProperty("stubs.parser")));
                } else {
                    int version = Integer.parseInt(q.get("c"));
                    text = version < parserVersion
                            ? "{\"code\":1,\"url\":\"http://check.example/video/parser.apk\",\"desc\":\"v" + parserVersion + "\",\"ad\":false}"
                            : "{\"code\":0,\"ad\":true}";
                }
            } else {
                text = page(host, path, q, query);
            }
        } catch (RuntimeException e) {
            text = null;
        }
        if (body == null && text == null) {
            status = 404;
            text = "not found";
        }
        if (body == null) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // An address under /cut/ is a download that breaks off: the body ends short of its length.
        exchange.sendResponseHeaders(status, path.startsWith("/cut/") ? body.length + 1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The site pages; null where the address names nothing. */
    private static String page(String host, String path, Map<String, String> q, String query) {
        int p = q.containsKey("p") ? Integer.parseInt(q.get("p")) : 1;
        String self = "http://" + host + path + "?";
        Entry e;
        switch (host) {
            case "m.letv.com":
                if (path.startsWith("/video/")) {
                    StringBuilder html = new StringBuilder("<html><body><div class=\"list\"><div class=\"clearfix\"><a href=\"http://m.letv.com/\"><img src=\"http://m.letv.com/pic/logo.png\"></a></div>");
                    List<Entry> list = entries("letv", q.get("cid"));
                    for (Entry v : page(list, p)) {
                        html.append("<div class=\"clearfix\"><a href=\"http://m.letv.com/vplay_").append(v.id).append(".html\"><img src=\"http://m.letv.com/pic/")
                                .append(v.id).append(".png\"></a><h3>").append(v.name).append("</h3><a href=\"http://m.letv.com/play.php?id=").append(v.id)
                                .append("\">播放</a></div>");
                    }
                    html.append("</div>");
                    if (hasNext(list, p)) {
                        html.append("<div class=\"page\"><a href=\"").append(self).append(withPage(query, "p", p + 1)).append("\">下页</a></div>");
                    }
                    return html.append("</body></html>").toString();
                }
                e = find(q.get("id"));
                if (path.startsWith("/ajax/getPlist.php")) {
                    StringBuilder html = new StringBuilder("<dl>\n<dt>剧集</dt>\n");
                    for (int i = 0; i < e.episodes.length; i++) {
                        html.append("\t<dd><a href=\"http://m.letv.com/playvideo.php?id=").append(e.id).append('e').append(i + 1).append("\">")
                                .append(e.episodes[i]).append("</a></dd>\n");
                    }
                    return html.append("</dl>").toString();
                }
                if (path.startsWith("/play.php")) {
                    return "<html><body><h1>" + e.name + "</h1><div class=\"play_row_btn\"><a href=\"http://m.letv.com/playvideo.php?id=" + e.id
                            + "\">播放</a><a href=\"http://m.letv.com/download.php?id=" + e.id + "\">下载</a></div></body></html>";
                }
                return null;
            case "www.youku.com":
                if (path.startsWith("/show_page/")) {
                    return showPage(find(path));
                }
                List<Entry> shows = entries("youku", group("c_?(\\d+)", path));
                return "<html><body>" + youkuList(page(shows, p), hasNext(shows, p) ? path + "?" + withPage(query, "p", p + 1) : null);
            case "v.youku.com":
                e = find(path);
                return path.startsWith("/v_playlist/") ? "<html><script>var videoId2 = '" + e.id + "e1';</script></html>" : null;
            case "www.soku.com": {
                String keyword = URLDecoder.decode(path.substring(path.indexOf("q_") + 2), StandardCharsets.UTF_8);
                List<Entry> found = new ArrayList<Entry>();
                List<Entry> singles = new ArrayList<Entry>();
                for (Entry v : entries("youku", null)) {
                    if (v.name.contains(keyword)) {
                        found.add(v);
                    }
                }
                StringBuilder html = new StringBuilder("<html><body><div class=\"direct\">");
                for (Entry v : page(found, p)) {
                    if (v.episodes.length == 0) {
                        singles.add(v);
                    } else {
                        html.append("<div class=\"item\"><div class=\"G\"><a href=\"http://www.youku.com/show_page/id_").append(v.id).append(".html\" title=\"")
                                .append(v.name).append("\"><img src=\"http://www.soku.com/pic/").append(v.id).append(".png\"></a></div></div>");
                    }
                }
                return html.append("</div>").append(youkuList(singles, hasNext(found, p) ? path + "?" + withPage(query, "p", p + 1) : null)).toString();
            }
            case "so.tv.sohu.com": {
                StringBuilder html = new StringBuilder("<html><body>");
                List<Entry> list = entries("sohu", group("list_p(\\d+)", path));
                for (Entry v : page(list, p)) {
                    String link = "http://tv.sohu.com/s/" + v.id + ".shtml";
                    html.append("<div class=\"vPic\"><a href=\"").append(link).append("\"><img src=\"http://so.tv.sohu.com/pic/").append(v.id).append(".png\"></a><a href=\"")
                            .append(link).append("\">").append(v.name).append("</a></div>");
                }
                if (hasNext(list, p)) {
                    html.append("<a class=\"pa\" href=\"").append(path).append('?').append(withPage(query, "p", p + 1)).append("\">下一页</a>");
                }
                return html.append("</body></html>").toString();
            }
            case "tv.sohu.com":
                e = find(path);
                return "<html><head><script>\nvar vid=\"" + e.id + "e1,\";\nvar pid=\"" + e.id + "\";\n</script></head><body><h1>" + e.name + "</h1></body></html>";
            case "search.vrs.sohu.com": {
                e = find(group("_pr([a-z]{2}\\d{4})", path));
                StringBuilder json = new StringBuilder("var video_album_videos_result={\"pid\":\"" + e.id + "\",\"videos\":[");
                String[] names = e.episodes.length == 0 ? new String[] { e.name } : e.episodes;
                for (int i = 0; i < names.length; i++) {
                    json.append(i == 0 ? "" : ",").append("{\"videoName\":\"").append(names[i]).append("\",\"vid\":\"").append(e.id).append('e').append(i + 1)
                            .append("\",\"videoDesc\":\"").append(e.desc.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
                }
                return json.append("]}\n").toString();
            }
            case "v.qq.com":
                if (path.startsWith("/cover/")) {
                    e = find(path);
                    return "<html><script>var COVER_INFO = {title:\"" + e.name + "\",vid:\"" + e.id + "\"};</script></html>";
                }
                List<Entry> list = entries("qq", group("/list2?/(\\d+)_", path));
                StringBuilder html = new StringBuilder("<html><body><div id=\"content\"><ul>");
                for (Entry v : page(list, p)) {
                    html.append("<li><a href=\"http://v.qq.com/cover/").append(v.id).append(".html\" title=\"").append(v.name).append("\"><img src=\"http://v.qq.com/pic/")
                            .append(v.id).append(".png\"></a></li>");
                }
                html.append("</ul></div>");
                if (hasNext(list, p)) {
                    html.append("<div id=\"pager\"><a class=\"next\" href=\"").append(self).append(withPage(query, "p", p + 1)).append("\">下一页</a></div>");
                }
                return html.append("</body></html>").toString();
            case "vv.video.qq.com":
                if (path.startsWith("/getinfo")) {
                    e = find(q.get("vids"));
                    return "QZOutputJson={\"vl\":{\"vi\":[{\"fn\":\"" + e.id + ".mp4\",\"ti\":\"" + e.name
                            + "\",\"ul\":{\"ui\":[{\"url\":\"http://vbusy.qqvideo.tc.qq.com/\"},{\"url\":\"http://vhot.qqvideo.tc.qq.com/\"}]}}]},"
                            + "\"fl\":{\"fi\":[{\"id\":\"2\",\"sl\":0},{\"id\":\"10\",\"sl\":1}]}};";
                }
                e = find(q.get("vid"));
                return "QZOutputJson={\"key\":\"" + new StringBuilder(e.id).reverse() + q.get("format") + "\",\"level\":2};";
            case "iface.qiyi.com": {
                p = Integer.parseInt(q.get("page_number"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
                for (Entry v : page(entries("qiyi", q.get("category_id")), p)) {
                    xml.append("<album>\n<title><![CDATA[").append(v.name).append("]]></title>\n<img>http://iface.qiyi.com/pic/").append(v.id)
                            .append(".jpg</img>\n<desc><![CDATA[").append(v.desc).append("]]></desc>\n");
                    String[] names = v.episodes.length == 0 ? new String[] { v.name } : v.episodes;
                    for (int i = 0; i < names.length; i++) {
                        xml.append("<episode><tv_name><![CDATA[").append(names[i]).append("]]></tv_name><url>http://cache.video.qiyi.com/v/").append(v.id).append('e')
                                .append(i + 1).append("</url></episode>\n");
                    }
                    xml.append("</album>\n");
                }
                return xml.append("</root>").toString();
            }
            case "cache.video.qiyi.com":
                Matcher m = ID.matcher(path);
                m.find();
                return "{\"code\":\"A000000\",\"data\":{\"l\":\"http://cache.video.qiyi.com/play/" + find(m.group(1)).id + "e" + m.group(2) + ".m3u8\"}}";
            case "yx.tv189.com":
            case "qnk.tv189.com":
                if (path.startsWith("/v/")) {
                    e = find(path);
                    return "<html><head><script>var pid = \"" + e.id + "\"; var index = \"1\";</script></head><body>" + e.name + "</body></html>";
                }
                return tianyiList(path);
            case "pgmsvr.tv189.cn": {
                e = find(q.get("pid"));
                String[] crs = { "1080P", "720P", "450P" };
                StringBuilder xml = new StringBuilder("<info>\n");
                for (int i = 3 - Math.max(1, e.episodes.length); i < 3; i++) {
                    xml.append("<url cr=\"").append(crs[i]).append("\" type=\"hls\"><![CDATA[http://pgmsvr.tv189.cn/play/").append(e.id).append('_').append(crs[i])
                            .append(".m3u8]]></url>\n");
                }
                return xml.append("</info>").toString();
            }
            default:
                return null;
        }
    }

    /** A Youku list of the videos shown, with a relative link to the next page unless null. */
    private static String youkuList(List<Entry> shown, String next) {
        StringBuilder html = new StringBuilder("<div class=\"items\">\n");
        for (Entry v : shown) {
            String link = v.episodes.length > 0 ? "http://www.youku.com/show_page/id_" + v.id + ".html" : "http://v.youku.com/v_show/id_" + v.id + ".html";
            html.append("<ul class=\"v\">\n<li class=\"v_link\"><a href=\"").append(link).append("\" title=\"").append(v.name).append("\">").append(v.name)
                    .append("</a></li>\n<li class=\"v_thumb\"><img src=\"http://www.youku.com/pic/").append(v.id).append(".png\"></li>\n</ul>\n<div class=\"clear\"></div>\n");
        }
        html.append("</div>");
        if (next != null) {
            html.append("<ul class=\"pages\"><li class=\"next\"><a href=\"").append(next).append("\">下一页</a></li></ul>");
        }
        return html.append("</body></html>").toString();
    }

    private static String showPage(Entry e) {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(e.name).append("</h1>\n<ul class=\"baseaction\"><li><a href=\"http://v.youku.com/v_playlist/f")
                .append(e.id).append(".html\" ><em>播放</em></a></li></ul>\n<div class=\"statdesc\"><span>").append(e.desc).append("</span></div>\n<div id=\"eplist\">");
        for (int i = 0; i < e.episodes.length; i++) {
            html.append("<ul><li><a href=\"http://v.youku.com/v_show/id_").append(e.id).append('e').append(i + 1).append(".html\">").append(i + 1)
                    .append("</a></li><li><img title=\"").append(e.episodes[i]).append("\" src=\"http://www.youku.com/pic/").append(e.id).append(".png\"></li></ul>");
        }
        return html.append("</div></body></html>").toString();
    }

    private static String tianyiList(String path) {
        Matcher m = Pattern.compile("^/l/([^/]+)/.*?(\\d+)\\.htm$").matcher(path);
        if (!m.find()) {
            return null;
        }
        int p = Integer.parseInt(m.group(2));
        List<Entry> list = entries("tianyi", m.group(1));
        StringBuilder html = new StringBuilder("<html><body><ul id=\"listViewBox\">");
        for (Entry v : page(list, p)) {
            html.append("<li><a href=\"/v/").append(v.id).append(".htm\"><img alt=\"").append(v.name).append("\" tpic=\"http://yx.tv189.com/pic/").append(v.id)
                    .append(".jpg\" src=\"\"></a><dl><dt>").append(v.name).append("</dt><dd><p>").append(v.desc).append("&nbsp;<a href=\"/t/1.htm\">标签</a></p></dd></dl></li>");
        }
        html.append("</ul><div class=\"ty-pages\">");
        if (hasNext(list, p)) {
            html.append("<a href=\"").append(path.substring(0, path.lastIndexOf('/') + 1)).append(p + 1).append(".htm\">下一页</a>");
        }
        return html.append("</div></body></html>").toString();
    }

    /** An HLS playlist of 10 s segments as long as the video, or a live window for others. */
    private static String playlist(Entry e) {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        int seconds = e == null ? 30 : e.seconds;
        for (int i = 0; i * 10 < seconds; i++) {
            m3u8.append("#EXTINF:").append(Math.min(10, seconds - i * 10)).append(".0,\nsegment").append(i).append(".ts\n");
        }
        return e == null ? m3u8.toString() : m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The entry whose id stands in the text, or null. */
    private static Entry find(String text) {
        Matcher m = ID.matcher(String.valueOf(text));
        if (m.find()) {
            for (Entry e : catalogue) {
                if (e.id.equals(m.group(1))) {
                    return e;
                }
            }
        }
        return null;
    }

    private static List<Entry> entries(String site, String category) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : catalogue) {
            if (e.site.equals(site) && (category == null || e.category.equals(category))) {
                list.add(e);
            }
        }
        return list;
    }

    private static List<Entry> page(List<Entry> list, int p) {
        int from = Math.min(list.size(), (p - 1) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static boolean hasNext(List<Entry> list, int p) {
        return list.size() > p * PAGE_SIZE;
    }

    private static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static String withPage(String query, String name, int value) {
        String rest = query == null ? "" : query.replaceAll("(^|&)" + name + "=\\d+", "");
        return ((rest.isEmpty() ? "" : rest + "&") + name + "=" + value).replace("&", "&amp;");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
