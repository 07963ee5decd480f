/*
 * Scrapes a video site's listing and show pages and turns a page URL into a playable M3U8 address.
 * list fetches a category URL from filters, uses regexes to cut out the item block and the
 * next-page item, and parses them with Jsoup into a Page of single-set Videos. getSet reads a JSON
 * array whose first object's url, when it is a show page, is fetched and expanded into episode
 * sets and a description; any other input is echoed back as the sets value. parse first turns a
 * show page into its play link, then takes the id from a playlist page or from the normal URL path
 * and formats it into the M3U8 template.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Youku {

	/**
	 * Together with HTML_SUFFIX, this brackets the video id in a normal URL.
	 */
	private static final String NORMAL_ID_MARK = "/v_show/id_";
	private static final String SHOW_PAGE_MARK = "show_page";
	private static final String V_PLAYLIST_MARK = "v_playlist";
	private static final String PLAY_LIST_URL = "http://v.youku.com/player/getPlayList/VideoIDS/%1$s/version/5/source/video";
	/**
	 * Its single slot takes the video id found by parse.
	 */
	private static final String M3U8 = "http://v.youku.com/player/getRealM3U8/vid/%1$s/type/video.m3u8";
	private static final String MP4_URL = "http://3g.youku.com/pvs?id=%1$s&format=3gphd";
	private static final String MOVIE_URL = "http://f.youku.com/player/getFlvPath/sid/00_00/st/%1$s/fileid/%2$s?K=%3$s";
	private static final String WWW = "http://www.youku.com";
	private static final String HTML_SUFFIX = ".html";
	private static final String HREF = "href=\"";

	public static Filter[] filters() {
		return new Filter[] { new Filter("电影", "http://www.youku.com/v_olist/c_96_a__s__g__r__lg__im__st__mt__d_1_et_0_fv_0_fl__fc_0_fe_1_o_7.html"),
				new Filter("电视剧", "http://www.youku.com/v_olist/c_97_a__s__g__r__lg__im__st__mt__d_1_et_0_fv_0_fl__fc_0_fe_1_o_7.html"),
				new Filter("资讯", "http://www.youku.com/v_showlist/t1c91g0d4.html"),
				new Filter("综艺", "http://www.youku.com/v_olist/c_85_a__s__g__r__lg__im__st__mt__d_1_et_0_fv_0_fl__fc_0_fe_1_o_7.html"),
				new Filter("动漫", "http://www.youku.com/v_olist/c_100_a__s__g__r__lg__im__st__mt__d_1_et_0_fv_0_fl__fc_0_fe_1_o_7.html"),
				new Filter("搞笑", "http://www.youku.com/v_showlist/t1c94g0d4.html"), new Filter("娱乐", "http://www.youku.com/v_showlist/t1c86g0d4.html"),
				new Filter("科技", "http://www.youku.com/v_showlist/t1c105g0d4.html"), new Filter("游戏", "http://www.youku.com/v_showlist/t1c99g0d4.html"),
				new Filter("生活", "http://www.youku.com/v_showlist/t1c103g0d4.html") };
	}

	public static Page list(String from) {
		Page page = new Page();
		String html = NetAccess.request(from);
		// Without DOTALL, `.*?` cannot cross line breaks, so they are removed; dropping the
		// clearing divs makes the first following </div> close the items block.
		html = html.replaceAll("\n|\r|\t|<div class=\"clear\"></div>", "");
		Pattern pattern = Pattern.compile("<div class=\"items\">(.*?)</div>");
		Matcher matcher = pattern.matcher(html);
		if (matcher.find()) {
			Document div = Jsoup.parse(matcher.group(1));
			Elements albums = div.select("ul");
			for (Element albums_ul : albums) {
				Elements lis = albums_ul.select("li");
				// Each ul is expected to hold the link in its first li and the image in its
				// second; the title comes from the link's title attribute.
				Elements link = lis.get(0).select("a");
				Elements image = lis.get(1).select("img");
				String href = link.attr("href");
				String imgSrc = image.attr("src");
				String title = link.attr("title");
				Video video = new Video(title, imgSrc);
				video.addSet(new Set(title, href));
				page.addVideo(video);
			}
		}
		// group(0) keeps the li tag itself, so Jsoup still sees the anchor when its attributes sit
		// in the opening tag.
		pattern = Pattern.compile("<li class=\"next\"(.*?)</li>");
		matcher = pattern.matcher(html);
		if (matcher.find()) {
			Document li = Jsoup.parse(matcher.group(0));
			String next = li.select("a").attr("href");
			// Relative links get the site root prefixed, so "/v_showlist/x.html" becomes WWW +
			// "/v_showlist/x.html".
			if (!next.contains(WWW)) {
				next = WWW + next;
			}
			// A next item without a link, as on the last page, leaves no next page.
			if (!WWW.equals(next)) {
				page.setNext(next);
			}
		}
		return page;
	}

	public static String getSet(String url) {
		try {
			// Expects array text such as [{"url":"..."}]; a parse error jumps to the catch and the
			// input is returned unchanged.
			JSONArray arr = new JSONArray(url);
			JSONObject json = arr.getJSONObject(0);
			if (json.has("url")) {
				if (json.getString("url").contains(SHOW_PAGE_MARK)) {
					url = NetAccess.request(json.getString("url"));
					url = url.replaceAll("\n|\r|\t|<div class=\"clear\"></div>|<span class=\"p_r\"></span>|<span class=\"b_r\"></span>", "");
					ArrayList<Set> sets = new ArrayList<Set>();
					String desc = null;
					Document html = Jsoup.parse(url);
					Elements section = html.select("#eplist");
					Elements eplist = section.select("ul");
					if (section.isEmpty() || eplist.isEmpty()) {
						// 没有剧集列表时，取 ul class = "baseaction" 中的链接
						Pattern pattern = Pattern.compile("<ul class=\"baseaction\">(.*?)</ul>");
						Matcher matcher = pattern.matcher(url);
						if (matcher.find()) {
							html = Jsoup.parse(matcher.group(1));
							Elements items = html.select("a");
							for (Element item : items) {
								// Only absolute links are kept, and relative hrefs are skipped.
								if (!item.attr("href").contains("http")) continue;
								sets.add(new Set(item.text(), item.attr("href")));
							}

						}
					} else {
						for (Element ul : eplist) {
							Elements lis = ul.select("li");
							Elements link = lis.get(0).select("a");
							// A ul whose first li has no anchor is skipped instead of adding an
							// empty set.
							if (link.isEmpty()) continue;
							String href = link.attr("href");
							Elements image = lis.get(1).select("img");
							String title = image.attr("title");
							// Quotes and whitespace are stripped because the title ends up inside
							// JSON that is built by string concatenation.
							title = title.replaceAll("\n|\r|\t|\"|'", "");
							title = DocumentUtils.chinaToUnicode(title);
							sets.add(new Set(title, href));
						}
					}

					Pattern pattern = Pattern.compile("<div class=\"statdesc\">(.*?)</div>"); // 视频详情的整体div
					Matcher matcher = pattern.matcher(url);
					if (matcher.find()) {
						html = Jsoup.parse(matcher.group(1));
						Elements body = html.select("span");
						// The inner HTML of the first span in the statdesc block becomes the
						// description.
						desc = body.get(0).html();
						desc = desc.replaceAll("\n|\r|\t|\"|'", "");
						desc = DocumentUtils.chinaToUnicode(desc);
					}

					// The sets are rendered with ArrayList.toString, which gives "[a, b]" from
					// each Set's toString; if no statdesc matched, desc is still null and is
					// written as the word null.
					return "{\"sets\":" + sets + ",\"desc\":\"" + desc + "\"}";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is reached for inputs that are not show pages, that lack a url key or that fail to
		// parse; url still holds the original text.
		return "{\"sets\":" + url + ",\"desc\":\"no content.\"}";
	}

	public static String parse(String url, Integer type) throws ParserException {
		// Anything that does not mention the site's domain is rejected before any request is made.
		if (url == null || !url.contains("youku.com")) throw new ParserException("invalid url.");
		String vid;
		try {
			// A show page is first swapped for its play link, which is then classified as a
			// playlist or a normal URL.
			if (url.contains(SHOW_PAGE_MARK)) {
				url = parseShowPage(url);
			}
			if (url.contains(V_PLAYLIST_MARK)) {
				vid = parseVPlaylist(url);
			} else {
				vid = parseNormal(url);
			}
			if ("".equals(vid)) throw new ParserException("无法找到该视频资源id.");
			return String.format(M3U8, vid);
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	public static String getUrl(String url) {
		return url;
	}

	public static String parseNormal(String url) throws ParserException {
		if (!url.contains(NORMAL_ID_MARK) || !url.contains(HTML_SUFFIX)) throw new ParserException("invalid normal url.");

		// Takes the text between the first mark and the first ".html", so ".../v_show/id_abc.html"
		// gives "abc".
		return url.substring(url.indexOf(NORMAL_ID_MARK) + NORMAL_ID_MARK.length(), url.indexOf(HTML_SUFFIX));
	}

	public static String parseVPlaylist(String url) {
		String html = NetAccess.request(url);
		String vid = DocumentUtils.getVariables(html, true, true, "videoId2").get("videoId2");
		// A page without videoId2 gives "", which parse reports as a missing id.
		return vid == null ? "" : vid;
	}

	/**
	 * substring never returns null, so the loop body runs exactly once and the method returns the
	 * play link taken from the fetched page.
	 */
	public static String parseShowPage(String url) {
		String vid = null;
		while (vid == null) {
			url = NetAccess.request(url);
			int endIndex = url.indexOf("\" ><em>播放");
			// Keeps only the text before the first play marker, so the anchor's href is the last
			// one left.
			url = url.substring(0, endIndex);
			int startIndex = url.lastIndexOf(HREF);
			// With text ending in `href="X`, lastIndexOf finds that href and the value left is
			// "X".
			vid = url.substring(startIndex + HREF.length());
		}
		return vid;
	}
}
