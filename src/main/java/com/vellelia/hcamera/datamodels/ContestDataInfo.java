/*
 * Immutable holder of one feed entry, filled by ContestParser.parseContestLiveFeedInfo. Every
 * field is kept as the server's text, with no parsing or checking here.
 */
package com.vellelia.hcamera.datamodels;

/**
 * One contest entry as the contest feeds list it.
 */
public class ContestDataInfo {

    private String id;
    private String display_name;
    private String vote;
    private String caption;
    private String created_on;
    private String url;
    private String display_picture;

    /**
     * Fields the parser reads with optString arrive as empty text when missing, and vote arrives
     * as "0". id, created_on and url are always present, because an entry missing any of them
     * fails to parse and is not built.
     */
    public ContestDataInfo(String id, String display_name, String vote, String caption,
            String created_on, String url, String display_picture) {
        this.id = id;
        this.display_name = display_name;
        this.vote = vote;
        this.caption = caption;
        this.created_on = created_on;
        this.url = url;
        this.display_picture = display_picture;
    }

    /** A numeric string. */
    public String getId() {
        return id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getVote() {
        return vote;
    }

    public String getCaption() {
        return caption;
    }

    /** ISO-8601 date. */
    public String getCreated_on() {
        return created_on;
    }

    /** Entry image URL. */
    public String getUrl() {
        return url;
    }

    /** Avatar URL. */
    public String getDisplay_picture() {
        return display_picture;
    }
}
