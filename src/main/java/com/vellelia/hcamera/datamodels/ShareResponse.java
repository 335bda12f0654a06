/*
 * Immutable status code, status text and description of one share answer; nothing is checked or
 * derived.
 */
package com.vellelia.hcamera.datamodels;

/**
 * The answer of a MyLife share.
 */
public class ShareResponse {

    private int statusCode;
    private String statusText;
    private String description;

    /**
     * statusText and description are stored unchecked and may be null.
     */
    public ShareResponse(int statusCode, String statusText, String description) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.description = description;
    }

    /** 200 complete; other values are the server's refusals. */
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getDescription() {
        return description;
    }
}
