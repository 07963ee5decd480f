/*
 * Keeps a fixed in-memory table of live channels grouped by category key and turns one category
 * into a Page of Videos. Each Video carries a single Set that points at the channel's stream
 * address. The value of the one filter from filters is the table's only key, so passing that value
 * to list returns all thirteen channels. getSet wraps the given text with a fixed description, and
 * parse hands the address back unchanged because stream URLs need no further resolving.
 */
package me.mivador.video.parser;

import java.util.ArrayList;
import java.util.HashMap;

public class Tv {

	/**
	 * Built once by double-brace initialisation; each key must equal a Filter value so that list
	 * can find it.
	 */
	private static final HashMap<String, ArrayList<Channel>> tvs = new HashMap<String, ArrayList<Channel>>() {
		{
			put("cctv", new ArrayList<Channel>() {
				{
					add(new Channel("中央1套", "http://cntv.itv.doplive.com.cn/live591/index_128k.m3u8", "http://p1.img.cctvpic.com/nettv/cctv/cctv1/20101228/images/100762_1293500335146.jpg"));
					add(new Channel("中央2套", "http://cntv.itv.doplive.com.cn/live592/index_128k.m3u8", "http://p4.img.cctvpic.com/nettv/cctv/cctv2/20101228/images/103441_1293517690108.jpg"));
					add(new Channel("中央3套", "http://cntv.itv.doplive.com.cn/live593/index_128k.m3u8", "http://p2.img.cctvpic.com/nettv/cctv/CCTV3/20101228/images/102799_1293515868418.jpg"));
					add(new Channel("中央4套", "http://cntv.itv.doplive.com.cn/live594/index_128k.m3u8", "http://p3.img.cctvpic.com/nettv/cctv/cctv4asia/20101228/images/100804_5770_1293500784117.jpg"));
					add(new Channel("中央5套", "http://cntv.itv.doplive.com.cn/live595/index_128k.m3u8", "http://p2.img.cctvpic.com/nettv/cctv/cctv5/20101225/images/100363_6869_1293500238508.jpg"));
					add(new Channel("中央6套", "http://t.live.cntv.cn/m3u8/cctv-6.m3u8", "http://p3.img.cctvpic.com/nettv/cctv/cctv6/20101228/images/104357_1293525901427.jpg"));
					add(new Channel("中央7套", "http://cntv.itv.doplive.com.cn/live597/index_900k.m3u8", "http://p5.img.cctvpic.com/nettv/cctv/zhibo/20110602/images/102148_1306982425393.jpg"));
					add(new Channel("中央8套", "http://t.live.cntv.cn/m3u8/cctv-8.m3u8", "http://p3.img.cctvpic.com/nettv/cctv/cctv8/20101228/images/100902_1293501332199.jpg"));
					add(new Channel("中央9套", "http://t.live.cntv.cn/m3u8/cctv9-jilu.m3u8", "http://p4.img.cctvpic.com/nettv/cctv/zhibo/20110602/images/102270_1306982674644.jpg"));
					add(new Channel("中央10套", "mms://bupt02.video.edu.cn/CCTV-10", "http://p2.img.cctvpic.com/nettv/cctv/CCTV10/20101225/images/100664_3224_1293500641599.jpg"));
					add(new Channel("中央11套", "http://t.live.cntv.cn/m3u8/cctv-xiqu.m3u8", "http://p3.img.cctvpic.com/nettv/cctv/zhibo/20110602/images/102330_1306982849887.jpg"));
					add(new Channel("中央12套", "http://t.live.cntv.cn/m3u8/cctv12.m3u8", "http://p4.img.cctvpic.com/nettv/cctv/zhibo/20110602/images/102339_1306982889821.jpg"));
					add(new Channel("中央13套", "http://cntv.itv.doplive.com.cn/live603/index_900k.m3u8", "http://p1.img.cctvpic.com/nettv/cctv/zhibo/20110602/images/102371_1306982959764.jpg"));
				}
			});
		}
	};

	public static Filter[] filters() {
		return new Filter[] { new Filter("中央台", "cctv") };
	}

	public static Page list(String from) {
		Page page = new Page();
		// No next link is set, so a category always fits on one page.
		page.setVideos(toVideos(tvs.get(from)));
		return page;
	}

	/**
	 * Keeps the channel order, so videos appear in the order they were added to the table.
	 */
	private static ArrayList<Video> toVideos(ArrayList<Channel> channels) {
		ArrayList<Video> videos = new ArrayList<Video>();
		for (Channel channel : channels) {
			videos.add(channel.toVideo());
		}
		return videos;
	}

	public static String getSet(String url) {
		// The url text goes in raw as the sets value without quoting or escaping, so the caller
		// must pass text that is already valid JSON, such as an array.
		return "{\"sets\":" + url + ",\"desc\":\"电视台视频为流媒体格式，并且市面上没有稳定的视频源，可能需要试一两次才能连接成功。\"}";
	}

	public static String parse(String url, Integer type) throws ParserException {
		// The type argument is ignored, and the address is already playable.
		return url;

	}

	/**
	 * Plain holder for one row of the table; its fields are set once by the constructor.
	 */
	static class Channel {
		String name;
		String url;
		String imageUrl;

		Channel(String name, String url, String imageUrl) {
			this.name = name;
			this.url = url;
			this.imageUrl = imageUrl;
		}

		public Video toVideo() {
			// Anonymous Video subclass whose initializer adds exactly one Set, named after the
			// channel and holding its stream URL.
			return new Video(name, imageUrl) {
				{
					// Qualified with Channel.this so the values come from this channel and not
					// from any inherited Video member with the same name.
					addSet(new Set(Channel.this.name, Channel.this.url));
				}
			};
		}
	}

}
