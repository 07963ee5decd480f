/*
 * Scrapes a video site's category pages into Videos, each with one Set that points at the video's
 * detail page. getSet reads the pid and index variables from that page, queries a play-info
 * service and returns up to three quality variants as Sets, in the order 1080P, 720P, 450P. parse
 * returns its input unchanged, so the variant URLs themselves are the playable result.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class Tianyi {

	private static final String PARSER_URL = "http://pgmsvr.tv189.cn/program/getVideoPlayInfo?pid=%1$s&indexid=%2$s";
	
	private static final String SPLIT = "/v/";
	private static final String P450 = "450P";
	private static final String P720 = "720P";
	private static final String P1080 = "1080P";
	private static final String P450_TITLE = "标清";
	private static final String P720_TITLE = "高清(推荐)";
	private static final String P1080_TITLE = "超清(手机慎用)";
	private static final String TITLE = "tt";
	
	public static Filter[] filters() {
		Filter[] filters = new Filter[4];
		filters[0] = new Filter("高清电影", "http://yx.tv189.com/l/0_0_0_0_0_0_2_0/1.htm");
		filters[1] = new Filter("电视剧", "http://qnk.tv189.com/l/tv/0_0_0_0_0_0_1_0/1.htm");
		filters[2] = new Filter("综艺", "http://qnk.tv189.com/l/zy/0_0_0_0_0_0_1_0/1.htm");
		filters[3] = new Filter("原创娱乐", "http://qnk.tv189.com/l/ent/0_0_0_0_0_0_1_0/1.htm");
		return filters;
	}
	
	public static Page list(String url) {
		// host is the part of the URL before /l/ and is prefixed to relative links below; a URL
		// without /l/ makes substring(0, -1) throw.
		String host = url.substring(0, url.indexOf("/l/"));
		Page page = new Page();
		String html = NetAccess.request(url);
		Document document = Jsoup.parse(html);
		Elements lis = document.select("#listViewBox li");
		for (Element li : lis) {
			Elements image = li.select("img");
			// parents() lists every ancestor of the img, and attr reads the first one that has an
			// href, so the nearest enclosing link supplies the detail path.
			Elements links = image.parents();
			String name = image.attr("alt");
			Video video = new Video(name, image.attr("tpic"));
			video.addSet(new Set(name, host + links.attr("href")));
			Elements descDoc = li.select("dl dd p");
			// The last p of the description block is used, with its anchors removed before it is
			// read; a li with no such p makes last() return null and throw.
			Elements tags = descDoc.last().select("a");
			tags.remove();
			String desc = descDoc.last().html();
			desc = desc.replace("&nbsp;", "");
			// Cleaning with an empty Whitelist strips every remaining tag and leaves only text.
			desc = Jsoup.clean(desc, new Whitelist());
			desc = DocumentUtils.chinaToUnicode(desc);
			video.setDesc(desc);
			page.addVideo(video);
		}
		Elements pages = document.select(".ty-pages a");
		for (Element element : pages) {
			if ("下一页".equals(element.html())) {
				page.setNext(host + element.attr("href"));
				break;
			}
		}
		return page;
	}
	
	public static String getSet(String source) {
		try {
			JSONObject object = new JSONArray(source).getJSONObject(0);
			if (object.has("url")) {
				ArrayList<Set> sets = new ArrayList<Set>();
				String link = object.getString("url");
				String html = NetAccess.request(link);
				HashMap<String, String> variables = DocumentUtils.getVariables(html, true, false, "pid", "index");
				String url = String.format(PARSER_URL, variables.get("pid"), variables.get("index"));
				String content = NetAccess.request(url);
				content = content.replaceAll("\n|\r|\t", "");
				// Each quality is looked up separately and missing ones are skipped, so sets can
				// hold zero to three entries.
				Set set = findVideoUrl(content, P1080, P1080_TITLE);
				if (set != null) {
					sets.add(set);
				}
				set = findVideoUrl(content, P720, P720_TITLE);
				if (set != null) {
					sets.add(set);
				}
				set = findVideoUrl(content, P450, P450_TITLE);
				if (set != null) {
					sets.add(set);
				}
				return "{\"sets\":" + sets + "}";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any failure, or when the source has no url, the source itself is returned as the sets
		// value.
		return "{\"sets\":" + source + "}";
	}

	private static Set findVideoUrl(String content, String p, String pt) {
		// The lazy groups stop at the first closing url tag after the first tag with this cr
		// value, and the CDATA markers are then removed literally.
		Pattern pattern = Pattern.compile("<url cr=\"" + p + "\" (.*?)>(.*?)</url>");
		Matcher matcher = pattern.matcher(content);
		Set set = null;
		if (matcher.find()) {
			String url = matcher.group(2);
			url = url.replace("<![CDATA[", "");
			url = url.replace("]]>", "");
			set = new Set(pt, url);
		}
		return set;
	}
	
	public static String parse(String dataUrl, Integer flag) throws ParserException {
		return dataUrl;
	}
	
}
