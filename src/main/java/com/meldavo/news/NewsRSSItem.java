package com.meldavo.news;

import java.util.ArrayList;
import java.util.List;

/**
 * A news entry of an RSS or Atom feed as NewsRSSParser reads it.
 */
public class NewsRSSItem {

    private String guid;
    private String title;
    private String summary;
    private String description;
    private String link;
    private String pubDate;
    private String image_url;
    private String enclosing_url;
    private final List<Enclosure> enclosures = new ArrayList<>();

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getEnclosing_url() {
        return enclosing_url;
    }

    public void setEnclosing_url(String enclosing_url) {
        this.enclosing_url = enclosing_url;
    }

    public List<Enclosure> getEnclosures() {
        return enclosures;
    }

    public void addEnclosure(Enclosure enclosure) {
        enclosures.add(enclosure);
    }
}
