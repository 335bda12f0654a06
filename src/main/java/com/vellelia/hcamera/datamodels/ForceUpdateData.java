/*
 * Immutable answer of the version check: the newest version, an English and a Thai message, and
 * the URL to update from. Nothing is compared or chosen here.
 */
package com.vellelia.hcamera.datamodels;

/**
 * The newest version on the server, its update messages and the store URL.
 */
public class ForceUpdateData {

    private String version;
    private String updateMessageEn;
    private String updateMessageTh;
    private String updateUrl;

    /**
     * No value is checked, so any of them may be null.
     */
    public ForceUpdateData(String version, String updateMessageEn, String updateMessageTh, String updateUrl) {
        this.version = version;
        this.updateMessageEn = updateMessageEn;
        this.updateMessageTh = updateMessageTh;
        this.updateUrl = updateUrl;
    }

    /** A float as text, e.g. "1.5". */
    public String getVersion() {
        return version;
    }

    public String getUpdateMessageEn() {
        return updateMessageEn;
    }

    public String getUpdateMessageTh() {
        return updateMessageTh;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
