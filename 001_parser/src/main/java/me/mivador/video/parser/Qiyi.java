/*
 * Fetches a video site's listings and playback data. list downloads a listing response and splits
 * its tag-delimited album and episode blocks into a Page of Videos, with one Set per episode and a
 * URL for the following page. getSet wraps a JSON fragment in a sets object. parse downloads a
 * playback response and returns the string at data.l from its JSON. Every field that list reads
 * comes from the getValue regex helper, run over text from which line breaks, tabs and quotes have
 * already been removed.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Qiyi {

	private static final String INTERFACE_URL = "http://cache.video.qiyi.com/v/%1$s";

	private static final String PAGE_PARAM = "&page_number=";
	
	private static final String DATA = "data";
	private static final String FILE = "file";
	private static final String TOTAL_DURATION = "totalDuration";
	private static final String SIZE = "size";
	private static final String RELATIVE = "relative";
	private static final String URL = "url";
	private static final String ORDER = "order";
	private static final String DURATION = "duration";
	private static final String ALBUM = "album";
	private static final String TITLE = "title";
	private static final String IMG = "img";
	private static final String DESC = "desc";
	private static final String EPISODE = "episode";
	private static final String TV_NAME = "tv_name";
	
	public static Filter[] filters() {
		Filter[] filters = new Filter[7];
		filters[0] = new Filter("电影", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=1&page_number=1&page_size=20&sort=5&network=1");
		filters[1] = new Filter("电视剧", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=2&page_number=1&page_size=20&sort=5&network=1");
		filters[2] = new Filter("记录片", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=3&page_number=1&page_size=20&sort=5&network=1");
		filters[3] = new Filter("动漫", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=4&page_number=1&page_size=20&sort=5&network=1");
		filters[4] = new Filter("音乐", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=5&page_number=1&page_size=20&sort=5&network=1");
		filters[5] = new Filter("娱乐", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=7&page_number=1&page_size=20&sort=5&network=1");
		filters[6] = new Filter("旅游", "http://iface.qiyi.com/api/iface10?key=YOUR_API_KEY&did=YOUR_DEVICE_ID&category_id=9&page_number=1&page_size=20&sort=5&network=1");
		return filters;
	}
	
	public static Page list(String url) {
		Page page = new Page();
		String content = NetAccess.request(url);
		// The dot in getValue's pattern does not match line breaks, so a block split across lines
		// would not be found unless they are removed here.
		content = content.replaceAll("\n|\r|\t|\"|'", "");
		ArrayList<String> albums = getValue(content, ALBUM);
		for (String album : albums) {
			Video video = new Video();
			ArrayList<String> titles = getValue(album, TITLE);
			// Only the first match is used; an album with no title tag makes get(0) throw
			// IndexOutOfBoundsException, which ends the whole listing.
			String title = titles.get(0);
			// The match loses its first 9 and last 3 characters, so a 15-character match keeps
			// indexes 9 to 11, and a match shorter than 12 characters makes substring throw.
			video.setName(DocumentUtils.chinaToUnicode(title.substring(9, title.length() - 3)));
			ArrayList<String> imgs = getValue(album, IMG);
			video.setImage(imgs.get(0));
			ArrayList<String> descs = getValue(album, DESC);
			String desc = descs.get(0);
			video.setDesc(DocumentUtils.chinaToUnicode(desc.substring(9, desc.length() - 3)));
			ArrayList<String> episodes = getValue(album, EPISODE);
			for (String episode : episodes) {
				ArrayList<String> names = getValue(episode, TV_NAME);
				String name = names.get(0);
				ArrayList<String> urls = getValue(episode, URL);
				String videoUrl = urls.get(0);
				// Episode names are trimmed the same way, but unlike the title and description
				// they are not passed through chinaToUnicode.
				video.addSet(new Set(name.substring(9, name.length() - 3), videoUrl));
			}
			page.addVideo(video);
		}
		// The next URL increments page_number. For ...&page_number=1&page_size=20 the digits
		// before the next & are 1, so next becomes ...&page_number=2&page_size=20. Another & must
		// follow the number, otherwise substring(0, -1) throws.
		int index = url.indexOf(PAGE_PARAM);
		int pageIndex = index + PAGE_PARAM.length();
		String temp = url.substring(pageIndex);
		index = temp.indexOf("&");
		int current = Integer.parseInt(temp.substring(0, index));
		String next = url.replace(PAGE_PARAM + current, PAGE_PARAM + (current + 1));
		page.setNext(next);
		return page;
	}

	public static String getSet(String source) {
		return "{\"sets\":" + source + "}";
	}
	
	public static String parse(String url, Integer flag) throws ParserException {
		String content = NetAccess.request(url);
		content = content.replaceAll("\n|\r|\t", "");
		// Text before the first { is skipped so that the JSON body parses. A response with no {
		// makes substring(-1) throw, and the JSONException handler does not catch that.
		int index = content.indexOf("{");
		try {
			JSONObject object = new JSONObject(content.substring(index));
			if (object.has(DATA)) {
				object = object.getJSONObject(DATA);
				if (object.has("l")) {
					return object.getString("l");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static ArrayList<String> getValue(String content, String label) { // <title>(.*?[\w\W])</title>
		ArrayList<String> values = new ArrayList<String>();
		// The group needs at least one character, and the lazy match ends at the first closing
		// tag, so an empty pair is captured together with whatever follows up to a later closing
		// tag.
		Pattern pattern = Pattern.compile("<" + label + ">(.*?[\\w\\W])</" + label + ">");
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return values;
	}
	
}
