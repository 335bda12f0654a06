/*
 * Holds the fields of a MyLife sign-in answer, but only the SSO id and the access token can be
 * read back. These are the two values that CoreActivityHelper.setUp restores from preferences.
 */
package com.vellelia.hcamera.datamodels;

/**
 * A MyLife sign-in result.
 */
public class LoginInfo {

    /**
     * The other nine fields are stored but have no getters.
     */
    private String ssoId;
    private String accessToken;
    private String userId;
    private String roleId;
    private String employeeId;
    private String birthday;
    private String email;
    private String gender;
    private String mobile;
    private String name;
    private int verifyStatus;

    /**
     * Leaves every field null and verifyStatus 0.
     */
    public LoginInfo() {
    }

    public LoginInfo(String ssoId, String accessToken, String userId, String roleId, String employeeId,
            String birthday, String email, String gender, String mobile, String name, int verifyStatus) {
        this.ssoId = ssoId;
        this.accessToken = accessToken;
        this.userId = userId;
        this.roleId = roleId;
        this.employeeId = employeeId;
        this.birthday = birthday;
        this.email = email;
        this.gender = gender;
        this.mobile = mobile;
        this.name = name;
        this.verifyStatus = verifyStatus;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSsoId() {
        return ssoId;
    }
}
