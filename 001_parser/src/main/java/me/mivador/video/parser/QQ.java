/*
 * Scrapes QQ video listings and resolves a video to a playable MP4 link in two steps. getSet loads
 * the video page and reads the vid. It then asks the getinfo endpoint for the file name, a format
 * id and the base urls, and packs them into one Set url of the form vid&fileName&format&url1|url2.
 * parse takes that packed string, fetches a key from the getkey endpoint, builds one MP4 link per
 * base url and returns the first that NetAccess.isReal accepts, so parse expects getSet's output.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QQ {

    private static final String INFO_URL = "http://vv.video.qq.com/getinfo?charge=0&vids=%1$s&ran=%2$s&otype=json&platform=2&speed=0";
    private static final String KEY_URL = "http://vv.video.qq.com/getkey?ran=%1$s&otype=json&charge=0&vid=%2$s&filename=%3$s&format=%4$s&platform=2";
    /**
     * Placeholders are base url, file name, key and level; the ran placeholder in the other
     * templates gets Math.random(), so each request url differs.
     */
    private static final String MP4 = "%1$s%2$s?sdtfrom=v2&type=mp4&vkey=%3$s&level=%4$s";

    private static final String VID_MARK = "vid:";

    public static Filter[] filters() {
        return new Filter[]{
                new Filter("电影", "http://v.qq.com/list2/1_-1_-1_-1_2_0_0_20_0_-1.html"),
                new Filter("电视剧", "http://v.qq.com/list/2_-1_-1_-1_1_0_0_20_-1_-1.html")
        };
    }

    public static Page list(String url) {
        Page page = new Page();
        String html = NetAccess.request(url);
        Document body = Jsoup.parse(html);
        Elements elements = body.select("#content ul li");
        for (Element element : elements) {
            Elements image = element.select("img");
            // Title and href come from the img's ancestors; Elements.attr returns the value from
            // the first ancestor that has the attribute, or "" when none does.
            Elements links = image.parents();
            String name = links.attr("title");
            Video video = new Video(name, image.attr("src"));
            video.addSet(new Set(name, links.attr("href")));
            page.addVideo(video);
        }
        // When the pager has no next link, next is set to "" rather than left unset.
        page.setNext(body.select("#pager .next").attr("href"));
        return page;
    }

    public static String getSet(String source) {
        try {
            JSONArray array = new JSONArray(source);
            JSONObject object = array.getJSONObject(0);
            if (!object.has("url")) {
                return "{\"sets\":" + source + "}";
            }
            List<Set> sets = new ArrayList<Set>();
            // A failed fetch gives null here, and the contains call below then throws; like every
            // failure in this method, it is caught at the end and source is returned.
            String html = NetAccess.request(object.getString("url"));
            // Skips "vid:" plus one more character, the opening quote, so vid runs up to the next
            // double quote. E.g. vid:"abc" gives abc. A page without "vid:" has no id.
            if (!html.contains(VID_MARK)) {
                throw new ParserException("无法解析到视频ID.");
            }
            html = html.substring(html.indexOf(VID_MARK) + VID_MARK.length() + 1);
            String vid = null;
            try {
                vid = html.substring(0, html.indexOf("\""));
            } catch (Exception e) {
                throw new ParserException("无法解析到视频ID.");
            }

            if (vid == null) {
                throw new ParserException("无法解析到视频ID.");
            }

            String jsonString = NetAccess.request(String.format(INFO_URL, vid, Math.random()));
            // Keeps text from the first '{' and drops the last character, e.g. x={"a":1}; becomes
            // {"a":1}.
            jsonString = jsonString.substring(jsonString.indexOf("{"), jsonString.length() - 1);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject video = jsonObject.getJSONObject("vl").getJSONArray("vi").getJSONObject(0);
                String fileName = video.getString("fn");
                //获取文件类型
                JSONArray vFileTypes = jsonObject.getJSONObject("fl").getJSONArray("fi");
                // The format id defaults to "1" and is replaced by the id of the first fi entry
                // whose sl is 1.
                String fileType = "1";
                for (int i = 0; i < vFileTypes.length(); i++) {
                    JSONObject ft = vFileTypes.getJSONObject(i);
                    if (1 == ft.getInt("sl")) {
                        fileType = ft.getString("id");
                        break;
                    }
                }
                //获取文件路径
                String href = "";
                JSONArray hrefs = video.getJSONObject("ul").getJSONArray("ui");
                // Base urls are joined with '|', e.g. u1 and u2 give u1|u2.
                for (int i = 0; i < hrefs.length(); i++) {
                    if (i > 0) {
                        href += "|";
                    }
                    href += hrefs.getJSONObject(i).getString("url");
                }

                // E.g. vid abc, fn abc.mp4, format 2 and u1|u2 give abc&abc.mp4&2&u1|u2; parse
                // splits on '&', so no field may contain '&'.
                String url = vid + "&" + fileName + "&" + fileType + "&" + href;

                sets.add(new Set(video.getString("ti"), url));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ParserException("无法解析的JSON源.");
            }
            return "{\"sets\":" + sets + "}";
        } catch (Exception e) {
            // The ParserExceptions thrown above are caught here too, so getSet never throws; it
            // prints the trace and returns source wrapped.
            e.printStackTrace();
        }
        return "{\"sets\":" + source + "}";
    }

    public static String parse(String data, Integer flag) throws ParserException {
        // data needs at least four '&'-separated fields; fewer throw
        // ArrayIndexOutOfBoundsException, which is not caught here.
        String[] datas = data.split("&");
        String jsonString = NetAccess.request(String.format(KEY_URL, Math.random(), datas[0], datas[1], datas[2]));
        jsonString = jsonString.substring(jsonString.indexOf("{"), jsonString.length() - 1);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The '|' is escaped because split takes a regex.
            String[] hrefs = datas[3].split("\\|");
            for (int i = 0; i < hrefs.length; i++) {
                String url = String.format(MP4, hrefs[i], datas[1], jsonObject.getString("key"), jsonObject.getInt("level"));

                // Returns the first candidate that isReal accepts; null comes back when none does
                // or the key JSON cannot be read.
                if (NetAccess.isReal(url)) {
                    return url;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
