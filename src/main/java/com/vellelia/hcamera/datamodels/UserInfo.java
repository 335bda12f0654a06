/*
 * Serializable profile of a contest user whose three text fields start as empty text.
 */
package com.vellelia.hcamera.datamodels;

import java.io.Serializable;

/**
 * A contest user's profile: picture, display name and user name.
 */
public class UserInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored or passed copies readable for as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String display_picture = "";
    private String display_name = "";
    private String username = "";

    public UserInfo() {
    }

    /**
     * Stores the arguments as given, so a null argument replaces the empty default.
     */
    public UserInfo(String display_picture, String display_name, String username) {
        this.display_picture = display_picture;
        this.display_name = display_name;
        this.username = username;
    }

    /** May be "". */
    public String getDisplay_picture() {
        return display_picture;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getUsername() {
        return username;
    }
}
