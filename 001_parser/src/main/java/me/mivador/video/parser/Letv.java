/*
 * Scrapes the Letv mobile site. filters gives fixed category listing urls, and list turns one
 * listing page into a Page of Videos with a next-page link. getSet expands a JSON array whose
 * first object has a url into episode Sets through the episode-list endpoint, with buttons on the
 * play page as the fallback. getSet answers with a JSON-style string holding sets and a fixed
 * desc, and parse hands the url back unchanged.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Letv {

    /**
     * getSet fills both placeholders with the same id, so id and pid are equal.
     */
    private static final String EP_LIST = "http://m.letv.com/ajax/getPlist.php?act=plist&id=%1$s&pid=%2$s";

    public static Filter[] filters() {
        return new Filter[]{
                new Filter("电影", "http://m.letv.com/video/v_list.php?cid=4&itemid=&date=&areaid=&orderby=date"),
                new Filter("电视剧", "http://m.letv.com/video/v_list.php?cid=5&itemid=&date=&areaid=&orderby=rate"),
                new Filter("动漫", "http://m.letv.com/video/v_list.php?cid=6&itemid=&date=&areaid=&orderby=rate"),
                new Filter("娱乐", "http://m.letv.com/video/video_list.php?cid=4&orderby=3"),
                new Filter("综艺", "http://m.letv.com/video/v_list.php?cid=78&itemid=&date=&areaid=&orderby=rate")
        };
    }

    /**
     * Each ".clearfix" block with links and an image becomes one Video with one Set. The second
     * link is taken as the play link, so a block with fewer than two is skipped.
     */
    public static Page list(String url) {
        Page page = new Page();
        Document document = Jsoup.parse(NetAccess.request(url));

        Elements elements = document.select(".clearfix");
        for (Element element : elements) {
            Elements as = element.select("a");
            if (as.size() > 1) {
                Video video = new Video();
                Elements imgs = element.select("img");
                if (imgs.size() == 0) {
                    continue;
                }
                String src = imgs.get(0).attr("src");

                video.setImage(src);
                // The name is the inner HTML of the h3 elements, so markup inside them is kept; a
                // block with no h3 gets an empty name.
                String name = element.select("h3").html();

                video.setName(name);

                String href = as.get(1).attr("href");

                video.addSet(new Set(name, href));
                page.addVideo(video);
            }
        }

        Elements pages = document.select(".page a");
        for (Element element : pages) {
            // The next link is the first pager link whose text is exactly 下页; when none matches,
            // next is never set.
            if ("下页".equals(element.html())) {
                page.setNext(element.attr("href"));
                break;
            }
        }

        return page;
    }

    /**
     * 解析列表
     */
    public static String getSet(String source) {
        String desc = "暂时无法获取简介.";
        try {

            JSONArray array = new JSONArray(source);
            JSONObject object = array.getJSONObject(0);
            // When the first element has no url, source comes back wrapped as sets, unchanged.
            if (!object.has("url")) {
                return "{\"sets\":" + source + ",\"desc\":\"" + desc + "\"}";
            }
            List<Set> sets = new ArrayList<Set>();
            String sourceUrl = object.getString("url");
            // Takes the query after '?'; with no '?', indexOf gives -1 and the whole url is
            // searched. The first id= parameter wins, e.g. ...?x=1&id=42 gives 42; with none, id
            // stays null and the endpoint is called with "null".
            String query = sourceUrl.substring(sourceUrl.indexOf("?") + 1);
            String[] split = query.split("&");
            String id = null;
            for (String s : split) {
                if (s.startsWith("id=")) {
                    id = s.substring(3);
                    break;
                }
            }
            // Newlines, carriage returns and tabs are stripped before parsing; each "dd a" link
            // then becomes a Set named by its inner HTML.
            Document document = Jsoup.parse(NetAccess.request(String.format(EP_LIST, id, id)).replaceAll("\n|\r|\t", ""));
            Elements elements = document.select("dd a");
            for (Element element : elements) {
                String url = element.attr("href");
                String name = element.html();
                sets.add(new Set(name, url));
            }
            // Only when the episode list is empty: each play-page button linking to playvideo.php
            // becomes a Set named after the first object's name.
            if (sets.isEmpty()) {

                Document playPage = Jsoup.parse(NetAccess.request(sourceUrl));
                elements = playPage.select(".play_row_btn a");
                for (Element element : elements) {
                    String url = element.attr("href");
                    if (url.contains("playvideo.php")) {
                        sets.add(new Set(object.getString("name"), url));
                    }
                }
            }

            // The sets part is ArrayList.toString, i.e. each Set's toString inside brackets,
            // separated by ", ".
            return "{\"sets\":" + sets + ",\"desc\":\"" + desc + "\"}";

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception in the steps above falls back to the original source with the same fixed
        // desc.
        return "{\"sets\":" + source + ",\"desc\":\"" + desc + "\"}";
    }

    public static String parse(String url, Integer flag) throws ParserException {
        return url;
    }

}
