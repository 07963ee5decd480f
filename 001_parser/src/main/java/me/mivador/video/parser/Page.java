package me.mivador.video.parser;

import java.util.ArrayList;

/**
 * One page of a list: its videos and the address of the next page, which prints as null when
 * there is none.
 */
public class Page {

	private ArrayList<Video> videos = new ArrayList<Video>();
	private String next;

	public void setVideos(ArrayList<Video> videos) {
		this.videos = videos;
	}

	public void addVideo(Video video) {
		videos.add(video);
	}

	public void setNext(String next) {
		this.next = next;
	}

	@Override
	public String toString() {
		return "{\"videos\":" + videos + ",\"next\":" + (next == null || next.isEmpty() ? null : "\"" + next + "\"") + "}";
	}
}
