package me.mivador.video.parser;

/**
 * One episode (set) of a video: its name and the address that parse() turns into a playable one.
 */
public class Set {

	private String name;
	private String url;

	public Set(String name, String url) {
		this.name = name;
		this.url = url;
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}";
	}
}
