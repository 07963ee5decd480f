/*
 * Holds a video for display and, through its @NeedStore fields plus the inherited id, as a
 * favourites row; it is Serializable so a screen can pass it in an Intent extra, as the detail
 * screen receives it under "video".
 */
package me.mivador.video.polymerization.domain;

import java.io.Serializable;

import me.mivador.video.polymerization.dao.annotation.NeedStore;
import me.mivador.video.polymerization.dao.domain.DomainObject;

import org.json.JSONObject;

/**
 * A video of a list and a row of the favourites. setRes keeps the parser's "sets" array as JSON
 * text, which DetailActivity hands back to the parser's getSet.
 */
@SuppressWarnings("serial")
public class Video extends DomainObject implements Serializable {
    /**
     * Only name and parser name their column through ColumnNames; the other stored fields give no
     * name.
     */
    @NeedStore(name = ColumnNames.NAME)
    private String name;
    @NeedStore(name = ColumnNames.PARSER)
    private String parser;
    @NeedStore
    private String image;
    @NeedStore
    private String desc;
    @NeedStore
    private String setRes;

    public Video() {
    }

    public Video(String name, String image) {
        this.name = name;
        this.image = image;
    }

    /**
     * Builds from one video of a parser's page JSON; optString gives "" for absent keys, and for
     * "sets" it returns the array's JSON text, which is what getSet later reads.
     */
    public Video(JSONObject json, String parser) {
        this(json.optString("name"), json.optString("image"));
        this.parser = parser;
        this.desc = json.optString("desc");
        this.setRes = json.optString("sets");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParser() {
        return parser;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSetRes() {
        return setRes;
    }

    public void setSetRes(String setRes) {
        this.setRes = setRes;
    }
}
