package me.mivador.video.parser;

/**
 * One category tab of a site: its name and the address of its list.
 */
public class Filter {

	private String name;
	private String url;

	public Filter(String name, String url) {
		this.name = name;
		this.url = url;
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"url\":\"" + url + "\"}";
	}
}
