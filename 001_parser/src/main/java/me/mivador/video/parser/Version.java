/*
 * Static metadata: a fixed version number, panels that each tie a label to a parser class name and
 * a key, and a null notice.
 */
package me.mivador.video.parser;

public class Version {

	public static int get() {
		return 26;
	}

	public static Panel[] panels() {
		return new Panel[] { new Panel("奇艺", Qiyi.class.getName(), "qiyi"), new Panel("优酷", Youku.class.getName(), "youku"), new Panel("搜狐", Sohu.class.getName(), "sohu"),
				new Panel("腾讯", QQ.class.getName(), "qq"), new Panel("乐视", Letv.class.getName(), "letv"), new Panel("电台", Tv.class.getName(), "tv") };
	}

	public static String getNotify() {
		return null;
	}
}
