/*
 * Searches a video site and offers the same static list, getSet and parse methods as the other
 * site classes here. list scrapes a search or results page into Videos that each hold one Set with
 * the item's link. getSet expands a show-page link into its episode Sets and a description. parse
 * turns a youku.com link into an m3u8 playlist URL, using the Youku helpers to extract the video
 * id.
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

public class Search {

	private static final String SHOW_PAGE_MARK = "show_page";
	private static final String WWW = "http://www.soku.com";
	private static final String SOKU_MARK = "soku.com/detail/show/";
	private static final String SEARCH = "http://www.soku.com/search_video/q_%1$s";
	private static final String MP4_URL = "http://3g.youku.com/pvs?id=%1$s&format=3gphd";
	private static final String V_PLAYLIST_MARK = "v_playlist";
	private static final String M3U8 = "http://v.youku.com/player/getRealM3U8/vid/%1$s/type/video.m3u8";
	
	public static Page list(String url) {
		Page page = new Page();
		String html;
		if (!url.contains("http://")) {
			html = NetAccess.request(String.format(SEARCH, url));
		} else {
			html = NetAccess.request(url);
		}
		// The empty clear divs are removed because the items regex below ends its lazy match at
		// the first </div>, and one of those divs would cut the block short.
		html = html.replaceAll("\n|\r|\t|<div class=\"clear\"></div>", "");
		Document document = Jsoup.parse(html);
		Elements h3s = document.select(".direct .item .G");
		for (Element h3 : h3s) {
			Elements as = h3.select("a");
			String link = as.attr("href");
			// Direct hits are kept only when they link to youku.com, which matches the check that
			// parse applies.
			if (!link.contains("youku.com")) {
				continue;
			}
			String name = as.attr("title");
			Elements img = h3.select("img");
			Video video = new Video(name, img.attr("src"));
			video.addSet(new Set(name, link));
			page.addVideo(video);
		}
		Pattern pattern = Pattern.compile("<div class=\"items\">(.*?)</div>");
		Matcher matcher = pattern.matcher(html);
		if (matcher.find()) {
			document = Jsoup.parse(matcher.group(1));
			for (Element ul : document.select("ul")) {
				Elements lis = ul.select("li");
				// Each ul is read as a row whose first li holds the link and whose second holds
				// the image; a ul with fewer than two li makes get throw.
				Elements links = lis.get(0).select("a");
				Elements images = lis.get(1).select("img");
				String link = links.attr("href");
				String name = links.attr("title");
				Video video = new Video(name, images.attr("src"));
				video.addSet(new Set(name, link));
				page.addVideo(video);
			}
		}
		pattern = Pattern.compile("<li class=\"next\"(.*?)</li>");
		matcher = pattern.matcher(html);
		if (matcher.find()) {
			// group(0) keeps the whole li, including its opening tag, so that Jsoup can find the
			// anchor inside it.
			document = Jsoup.parse(matcher.group(0));
			Elements links = document.select("a");
			String link = links.attr("href");
			// Relative hrefs are made absolute with the site prefix. A next item without a link
			// leaves no next page.
			if (!link.contains(WWW)) {
				link = WWW + link;
			}
			if (!WWW.equals(link)) {
				page.setNext(link);
			}
		}
		return page;
	}

	public static String getSet(String source) {
		try {
			// Only a source whose first entry has a url containing show_page is fetched and
			// expanded. Any other input, or a JSONException, falls through to wrapping the source
			// itself with a fixed description.
			JSONObject object = new JSONArray(source).getJSONObject(0);
			if (object.has("url")) {
				if (object.getString("url").contains(SHOW_PAGE_MARK)) {
					String html = NetAccess.request(object.getString("url"));
					html = html.replaceAll(
							"\n|\r|\t|<div class=\"clear\"></div>|<span class=\"p_r\"></span>|<span class=\"b_r\"></span>",
							"");
					ArrayList<Set> sets = new ArrayList<Set>();
					Document document = Jsoup.parse(html);
					Elements eplist = document.select("#eplist");
					Elements ul2 = eplist.select("ul");
					// Pages without an #eplist list fall back to the anchors inside showinfobtn,
					// and each anchor's inner HTML becomes the set name.
					if (eplist.isEmpty() || ul2.isEmpty()) {
						Pattern pattern = Pattern
								.compile("<div class=\"showinfobtn\">(.*?)</div>");
						Matcher matcher = pattern.matcher(html);
						if (matcher.find()) {
							document = Jsoup.parse(matcher.group(1));
							Elements as = document.select("a");
							for (Element link : as) {
								sets.add(new Set(link.html(), link.attr("href")));
							}
						}
					} else {
						for (Element ul : ul2) {
							Elements lis = ul.select("li");
							// In the eplist layout the first li carries the link and the second
							// carries an img whose title is the episode name; rows without a link
							// are skipped.
							Elements links = lis.get(0).select("a");
							if (!links.isEmpty()) {
								String link = links.attr("href");
								Elements imgs = lis.get(1).select("img");
								String name = imgs.attr("title").replaceAll(
										"\n|\r|\t|\"|'", "");
								name = DocumentUtils.chinaToUnicode(name);
								sets.add(new Set(name, link));
							}
						}
					}
					String desc = null;
					Pattern pattern = Pattern
							.compile("<div class=\"statdesc\">(.*?)</div>");
					Matcher matcher = pattern.matcher(html);
					if (matcher.find()) {
						document = Jsoup.parse(matcher.group(1));
						Elements spans = document.select("span");
						// The first span of statdesc is taken as the description. If statdesc is
						// missing, desc stays null and the output holds the text null inside
						// quotes.
						desc = spans.get(0).html();
						desc = desc.replaceAll("\n|\r|\t|\"|'", "");
						desc = DocumentUtils.chinaToUnicode(desc);
					}
					// sets is joined through ArrayList.toString, so the form of each element comes
					// from Set.toString.
					return "{\"sets\":" + sets + ",\"desc\":\"" + desc + "\"}";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "{\"sets\":" + source + ",\"desc\":\"no content.\"}";
	}
	
	public static String parse(String url, Integer flag) throws ParserException {
		String m3u8Url = null;
		if (url == null || !url.contains("youku.com")) {
			throw new ParserException("invalid url.");
		}
		try {
			// A show page is first resolved through Youku.parseShowPage, and the id is then pulled
			// out by the helper that matches the URL shape. An empty id, like any other failure in
			// this block, is rethrown wrapped in another ParserException.
			if (url.contains(SHOW_PAGE_MARK)) {
				url = Youku.parseShowPage(url);
			}
			String id;
			if (url.contains(V_PLAYLIST_MARK)) {
				id = Youku.parseVPlaylist(url);
			} else {
				id = Youku.parseNormal(url);
			}
			if ("".equals(id)) {
				throw new ParserException("无法找到该视频资源id.");
			}
			m3u8Url = String.format(M3U8, id);
		} catch (Exception e) {
			throw new ParserException(e);
		}
		return m3u8Url;
	}
	
}
