/*
 * Reads a video site's category listings and albums. list scrapes a listing page with Jsoup into
 * Videos, each with a single Set that holds the page link. getSet fetches that page and reads its
 * vid and pid variables; when a pid exists it downloads the album's JSON list, and each episode
 * becomes a Set keyed by its vid. parse turns a vid into an m3u8 URL, so a Set's url changes from
 * a page link before getSet to a vid after it.
 */
package me.mivador.video.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Sohu {

	private static final String WWW = "http://so.tv.sohu.com";
	private static final String M3U8 = "http://share.vrs.sohu.com/%1$s/v.m3u8";
	private static final String MY_SOURCE_URL = "http://my.tv.sohu.com/videinfo.jhtml?m=viewtv&vid=%1$s";
	private static final String SP_SOURCE_URL = "http://hot.vrs.sohu.com/vrs_vms.action?p=flash&old=%1$s";
	private static final String VID = "vid";
	private static final String VIDS = "vids";
	private static final String FLV_NAME = "flvname";
	private static final String DATA = "data";
	private static final String RES_URL = "http://%1$s/?prot=%2$s&file=%3$s&new=%4$s&t=%5$s";
	private static final String PID = "pid";
	private static final String SOURCE_URL = "http://hot.vrs.sohu.com/vrs_flash.action?vid=%1$s&ver=21";
	private static final String TOTAL_DURATION = "totalDuration";
	private static final String SOURCE_FORMAT = "%1$s&%2$s&%3$s&%4$s";
	private static final String TV_NAME = "tvName";
	private static final String JSON_LIST = "http://search.vrs.sohu.com/avs_i%1$s_pr%2$s_o2_n_p20_chltv.sohu.com.json?%3$s";
	private static final String PLAYLIST = "http://hot.vrs.sohu.com/vrs_videolist.action?playlist_id=%1$s";
	
	public static Filter[] filters() {
		Filter[] filters = new Filter[9];
		filters[0] = new Filter("电影", "http://so.tv.sohu.com/list_p11_p2_p3_p4-1_p5_p6_p75_p82_p9-1_p101_p11.html");
		filters[1] = new Filter("电视剧", "http://so.tv.sohu.com/list_p12_p2_p3_p4-1_p5_p6_p75_p82_p9-1_p101_p11.html");
		filters[2] = new Filter("动漫", "http://so.tv.sohu.com/list_p116_p2_p3_p4_p5_p6_p7_p8_p9.html");
		filters[3] = new Filter("综艺", "http://so.tv.sohu.com/list_p17_p2_p3_p4_p5_p6_p7_p8_p9.html");
		filters[4] = new Filter("记录片", "http://so.tv.sohu.com/list_p18_p2_p3_p4_p5_p6_p7_p8_p9.html");
		filters[5] = new Filter("音乐", "http://so.tv.sohu.com/list_p124_p2_p3_p4_p5_p6_p7_p8_p9.html");
		filters[6] = new Filter("教育", "http://so.tv.sohu.com/list_p121_p2_p3_p4-1_p5_p6_p70_p82_p9-2_p101_p11.html");
		filters[7] = new Filter("新闻", "http://so.tv.sohu.com/list_p11300_p2_p3_p4_p5_p6_p73_p8_p9.html");
		filters[8] = new Filter("娱乐", "http://so.tv.sohu.com/list_p113_p2_p3_p4_p5_p6_p73_p8_p9.html");
		return filters;
	}
	
	public static Page list(String url) {
		Page page = new Page();
		try {
			// A failed fetch ends in the IOException handler and returns an empty Page with no
			// next link.
			Document document = Jsoup.connect(url).get();
			Elements divs = document.select(".vPic");
			for (Element div : divs) {
				Elements as = div.select("a");
				// the image link and the title link are both needed
				if (as.size() < 2) {
					continue;
				}
				Video video = new Video();
				Element a = as.get(0);
				// The second anchor's inner HTML is the name, and the first anchor supplies both
				// the image and the link.
				String name = as.get(1).html();
				video.setName(name);
				video.setImage(a.select("img").attr("src"));
				video.addSet(new Set(name, a.attr("href")));
				page.addVideo(video);
			}
			// Only the first .pa element is used as the next link; a relative href gets the site
			// prefix.
			Elements pa = document.select(".pa");
			if (pa.size() > 0) {
				String next = pa.get(0).attr("href");
				if (!next.contains(WWW)) {
					next = WWW + next;
				}
				page.setNext(next);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return page;
	}

	public static String getSet(String source) {
		// This default is kept when the album list is not fetched or holds no videos.
		String desc = "暂时无法获取简介.";
		try {
			JSONObject object = new JSONArray(source).getJSONObject(0);
			if (object.has("url")) {
				ArrayList<Set> sets = new ArrayList<Set>();
				String link = object.getString("url");
				String json = NetAccess.request(link);
				json = json.replaceAll("\n|\r|\t", "");
				HashMap<String, String> vars = DocumentUtils.getVariables(json, true, true, VID, PID);
				String pid = vars.get(PID);
				// vid may hold several comma-separated ids, and only the first is used, so 123,456
				// gives 123. A missing vid makes split throw, and the catch then returns the
				// fallback.
				String vid = vars.get(VID).split(",")[0];
				if (pid != null) {
					// The current time fills the third slot of JSON_LIST. The JavaScript
					// assignment prefix is removed so that the rest parses as a JSON object.
					json = NetAccess.request(String.format(JSON_LIST, vid, pid, System.currentTimeMillis()))
							.replace("var video_album_videos_result=", "").trim();
					JSONObject listJson = new JSONObject(json);
					if (listJson.has("videos")) {
						JSONArray videos = listJson.getJSONArray("videos");
						int length = videos.length();
						for (int i = 0; i < length; i++) {
							JSONObject video = videos.getJSONObject(i);
							String name = video.getString("videoName");
							String url = video.getString("vid");
							sets.add(new Set(name, url));
							// desc is overwritten for each video, so the description returned is
							// that of the last episode.
							desc = video.getString("videoDesc");
						}
					}
				} else {
					// Without a pid the page is treated as one video: its name comes from the
					// source entry and its vid becomes the only set.
					sets.add(new Set(object.getString("name"), vid));
				}
				// The site's description may hold quotes or backslashes, so it is quoted as JSON.
				return "{\"sets\":" + sets + ",\"desc\":" + JSONObject.quote(desc) + "}";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "{\"sets\":" + source + ",\"desc\":" + JSONObject.quote(desc) + "}";
	}
	
	public static String parse(String url, Integer flag) throws ParserException {
		// url is a vid here, placed into the M3U8 pattern as its path segment, so 123 fills the
		// %1$s slot.
		return String.format(M3U8, url);
	}
	
}
