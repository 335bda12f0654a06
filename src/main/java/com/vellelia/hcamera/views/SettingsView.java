/*
 * Shows a settings screen whose web content is a WebViewFragment declared in the settings layout.
 * initLayout must run before initValue, because initValue hands the fragment to the controller as
 * its listener. showWebView slides the fragment in and loads a URL. showProfile slides it out
 * without clearing the loaded page.
 */
package com.vellelia.hcamera.views;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.SettingsController;
import com.vellelia.hcamera.subviews.WebViewFragment;
import com.vellelia.hcamera.utils.ApplicationConfigs;

public class SettingsView extends CoreFragmentView implements ApplicationConfigs {

    WebViewFragment fragWebView;
    FragmentManager fm;

    public SettingsView(CoreController controller) {
        super(controller);
    }

    @Override
    protected void initLayout() {
        fragAct.setContentView(R.layout.settings);

        fm = fragAct.getSupportFragmentManager();

        fragWebView = (WebViewFragment) fm.findFragmentById(R.id.frag_webview);
    }

    @Override
    protected void initValue() {

        // The cast throws ClassCastException if this view was built with a controller that is not
        // a SettingsController.
        fragWebView.setListener((SettingsController) controller);
    }

    @Override
    public void cleanUp() {
    }

    public WebViewFragment getWebViewFragment(){
        return fragWebView;
    }

    public void showWebView(String url) {

        FragmentTransaction ft = fm.beginTransaction();
        
        ft.setCustomAnimations(R.anim.slide_down_in_quick, 0);
        
        ft.show(fragWebView);
        ft.commit();

        // commit only schedules the transaction, so the page can start loading before the fragment
        // is actually shown.
        fragWebView.loadUrl(url);
    }

    public void showProfile() {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(0,R.anim.slide_up_out_quick);
        ft.hide(fragWebView);
        ft.commit();

    }
}
