package com.meldavo.news;

/**
 * A file attached to a news entry (an Atom link with rel="enclosure"): where it is, its type and
 * its size in bytes.
 */
public class Enclosure {

    private final String url;
    private final String type;
    private final int length;

    public Enclosure(String url, String type, int length) {
        this.url = url;
        this.type = type;
        this.length = length;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
