package me.mivador.video.polymerization.domain;

/**
 * One site of the left list: its icon (0 for none), name and parser class.
 */
public class Panel {
    private int image;
    private String name;
    private String parser;

    public Panel(int image, String name, String parser) {
        this.image = image;
        this.name = name;
        this.parser = parser;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getParser() {
        return parser;
    }
}
