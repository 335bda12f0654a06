/*
 * Holds a MyLife profile as received. Only the avatar URL and the display name can be read back;
 * the other thirteen fields are stored without getters.
 */
package com.vellelia.hcamera.datamodels;

/**
 * A MyLife profile.
 */
public class ProfileInfo {

    private String username;
    private String displayName;
    private String firstName;
    private String lastName;
    private String birthday;
    private String email;
    private String gender;
    private String device;
    private String registerLongitude;
    private String registerLatitude;
    /**
     * The only number among the fields; everything else, coordinates included, is kept as text.
     */
    private int af8point;
    private String avatarUrl;
    private String mobile;
    private String mobileContact;
    private String emailContact;

    /**
     * Leaves every text field null and af8point 0, so getAvatarUrl and getDisplayName return null.
     */
    public ProfileInfo() {
    }

    public ProfileInfo(String username, String displayName, String firstName, String lastName,
            String birthday, String email, String gender, String device, String registerLongitude,
            String registerLatitude, int af8point, String avatarUrl, String mobile,
            String mobileContact, String emailContact) {
        // Values are stored unchecked, and any of them may be null.
        this.username = username;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.email = email;
        this.gender = gender;
        this.device = device;
        this.registerLongitude = registerLongitude;
        this.registerLatitude = registerLatitude;
        this.af8point = af8point;
        this.avatarUrl = avatarUrl;
        this.mobile = mobile;
        this.mobileContact = mobileContact;
        this.emailContact = emailContact;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }
}
