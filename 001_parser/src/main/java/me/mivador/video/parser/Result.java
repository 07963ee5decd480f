/*
 * Holds one parsed video result: a name, a total duration in seconds, an expiry time and an
 * ordered list of Item parts, each part with its own size, duration and URL. toString renders all
 * of it as a JSON-like string whose keys are unquoted.
 */
package me.mivador.video.parser;

import java.io.Serializable;
import java.util.Vector;

@SuppressWarnings("serial")
public class Result implements Serializable {

	static class Item {
		double seconds;
		long size;
		String url;

		public void setSize(long size) {
			this.size = size;
		}

		public void setSeconds(double seconds) {
			this.seconds = seconds;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return "{size:" + size + ", seconds:" + seconds + ", url:\"" + url
					+ "\"}";
		}
	}

	private String name;
	private double seconds;
	private Vector<Item> items = new Vector<Item>();
	/**
	 * Defaults to the construction time plus 3 * 86000 = 258000 ms unless setExpired replaces it.
	 */
	private long expired = System.currentTimeMillis() + 3 * 86000;

	public void setName(String videoName) {
		this.name = videoName;
	}

	public void setSeconds(double seconds) {
		this.seconds = seconds;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public void setExpired(long time) {
		expired = time;
	}

	@Override
	public String toString() {
		return "{name:\"" + name + "\", seconds:" + seconds + ",expired:"
				+ expired + ", items:" + items + "}";
	}
}
