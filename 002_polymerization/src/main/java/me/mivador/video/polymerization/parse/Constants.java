/*
 * String keys that the parse code shares for a video's name, url, selection, tool, position, type
 * and one flag.
 */
package me.mivador.video.polymerization.parse;

public class Constants {
    public final static String NAME = "name";
    public final static String URL = "url";
    public final static String SELECTION = "SELECTION";
    public final static String TOOL = "TOOL";
    public final static String POSITION = "POSITION";
    public final static String IS_SOHU = "IS_SOHU";
    public final static String TYPE = "TYPE";
}
