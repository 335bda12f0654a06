/*
 * Callbacks from the MyLife login page. There is one for each successful step (sign-in with its
 * data, registration and password reset) and one for page-load failures.
 */
package com.vellelia.hcamera.listeners;

import com.vellelia.hcamera.datamodels.LoginInfo;

/**
 * Results of the MyLife login page.
 */
public interface OnLoginListener {

    void onLoginSuccess(LoginInfo loginInfo);

    void onRegisterSuccess();

    void onForgetPassSuccess();

    /**
     * @param errorCode 8 = the login page or the current page failed to load; 9 = any other page
     */
    void onLoadPageError(int errorCode);
}
