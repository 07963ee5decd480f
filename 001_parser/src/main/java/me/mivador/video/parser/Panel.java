package me.mivador.video.parser;

/**
 * One site: its name, the class that parses it and the name of its icon.
 */
public class Panel {

	private String name;
	private String parser;
	private String image;

	public Panel(String name, String parser, String image) {
		this.name = name;
		this.parser = parser;
		this.image = image;
	}

	@Override
	public String toString() {
		return "{\"name\":\"" + name + "\",\"parser\":\"" + parser + "\",\"image\":\"" + image + "\"}";
	}
}
