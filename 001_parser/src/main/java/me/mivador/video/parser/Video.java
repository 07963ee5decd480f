package me.mivador.video.parser;

import java.util.ArrayList;

/**
 * One video of a list. Values are written into the JSON text as they are, so the parsers strip
 * quotes or turn Chinese into \\u escapes before they set them.
 */
public class Video {

	protected String name;
	private String image;
	private String desc;
	private ArrayList<Set> sets = new ArrayList<Set>();

	public Video() {
	}

	public Video(String name, String image) {
		this.name = name;
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void addSet(Set set) {
		sets.add(set);
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"image\":\"" + image + "\",\"desc\":\"" + desc + "\",\"sets\":" + sets + "}";
	}
}
