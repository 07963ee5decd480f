/*
 * Plain holder of an episode's name and address, filled through setters and read back when the
 * episode buttons are built.
 */
package me.mivador.video.polymerization.domain;

/**
 * One episode button of the detail screen.
 */
public class Set {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
