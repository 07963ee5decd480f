/*
 * Keeps the previous, current and next addresses of a video together with the time it was created.
 * It reports itself expired once more than 240000 ms have passed since construction. A separate
 * list of addresses can be set and read by index.
 */
package me.mivador.video.polymerization.parse;

import java.util.Vector;

public class Url {
    private String previousUrl;
    private String currentUrl;
    private String nextUrl;
    private Vector<String> urls;
    private long time;

    /**
     * 240000 ms is four minutes; the check is strict, so an age of exactly four minutes is not yet
     * expired.
     */
    public static final long EXPIRED_TIME = 240000;

    public Url(String previousUrl, String currentUrl, String nextUrl) {
        this.previousUrl = previousUrl;
        this.currentUrl = currentUrl;
        this.nextUrl = nextUrl;
        time = System.currentTimeMillis();
    }

    public String getPreviousUrl() {
        return previousUrl;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setPreviousUrl(String previousUrl) {
        this.previousUrl = previousUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - time > EXPIRED_TIME;
    }

    public void setUrls(Vector<String> urls) {
        this.urls = urls;
    }

    /**
     * Needs setUrls to have been called first, since urls starts null, and position must be within
     * the list.
     */
    public String getUrl(int position) {
        return urls.get(position);
    }

    @Override
    public String toString() {
        return "Url{" +
                "\nnextUrl='" + nextUrl + '\'' +
                ", \ncurrentUrl='" + currentUrl + '\'' +
                ", \npreviousUrl='" + previousUrl + '\'' +
                '}';
    }
}
