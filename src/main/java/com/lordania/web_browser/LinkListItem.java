package com.lordania.web_browser;

/**
 * One row of the tab list or the bookmark list. A tab row has its tab number, a bookmark row its
 * database _id.
 */
public class LinkListItem {
    private int number;
    private String id;
    private String title;
    private String url;
    private byte[] favicon;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }
}
