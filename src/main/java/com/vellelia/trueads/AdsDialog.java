/*
 * Shows a web ad in a dialog. The page is hidden behind a loading label on a white background
 * until the WebView reports it has finished. The first link the user follows opens in an external
 * viewer through ACTION_VIEW, and the dialog then closes. The close button size and the WebView
 * margins are scaled from a 720-pixel-wide reference using the screen metrics that the constructor
 * stores in static fields.
 */
package com.vellelia.trueads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vellelia.hcamera.R;

public class AdsDialog extends Dialog {

    /**
     * Makes sure only the first followed link opens an external activity and dismisses the dialog.
     */
    boolean clickAlready = false;

    private FrameLayout viewParent;
    private TextView loading;
    /**
     * Static and set in each constructor; getItemRawHoz and getItemRawVer read them, so they
     * return 0 until a dialog has been built.
     */
    public static int screenWidth;
    public static int screenHeight;

    private WebView webView;
    private ImageButton btnClose;

    public AdsDialog(final Activity act, String ansLink) {
        super(act, R.style.Dialog);

        setContentView(R.layout.true_ads);

        DisplayMetrics dMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay()
                .getMetrics(dMetrics);
        screenWidth = dMetrics.widthPixels;
        screenHeight = dMetrics.heightPixels;

        viewParent = (FrameLayout) findViewById(R.id.ads_parent_layout);

        webView = (WebView) findViewById(R.id.webView);
        btnClose = (ImageButton) findViewById(R.id.btn_close);

        loading = (TextView) findViewById(R.id.loading);

        FrameLayout.LayoutParams paramsBtnClose = (FrameLayout.LayoutParams) btnClose
                .getLayoutParams();
        // Scaled to screen width. For example, a 1080-pixel-wide screen gives 1080 × 50 / 720 = 75
        // pixels.
        int btnCloseW = getItemRawHoz(50);
        int btnCloseH = getItemRawHoz(50);
        paramsBtnClose.width = btnCloseW;
        paramsBtnClose.height = btnCloseH;
        btnClose.setLayoutParams(paramsBtnClose);

        FrameLayout.LayoutParams paramsWebView = (FrameLayout.LayoutParams) webView
                .getLayoutParams();
        int webViewRightMargin = getItemRawHoz(20);
        int webViewTopMargins = getItemRawHoz(20);
        paramsWebView.rightMargin = webViewRightMargin;
        paramsWebView.topMargin = webViewTopMargins;
        webView.setLayoutParams(paramsWebView);

        webView.setWebViewClient(new WebViewClient() {

            // Hands the link to any app that handles ACTION_VIEW instead of keeping it inside the
            // ad, then closes the dialog.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!clickAlready) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    act.startActivity(i);
                    clickAlready = true;
                    AdsDialog.this.dismiss();
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Swaps the loading label for the page and drops the white backdrop so the ad
                // shows on its own.
                loading.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                viewParent.setBackgroundColor(Color.TRANSPARENT);
                webView.invalidate();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(ansLink);
        // loadUrl works asynchronously, so this hidden state is set before onPageFinished can make
        // the WebView visible.
        webView.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.VISIBLE);
        viewParent.setBackgroundColor(Color.WHITE);

        btnClose.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdsDialog.this.dismiss();
            }
        });
        // A tap outside the dialog closes it, as the close button does.
        setCanceledOnTouchOutside(true);

    }

    public static int getItemRawVer(double paraDefaultItem) {
        // Scales against a 1280-pixel reference height. For example, 1920 × 20 / 1280 = 30.
        return (int) (screenHeight * paraDefaultItem / 1280);
    }

    public static int getItemRawHoz(double paraDefaultItem) {
        return (int) (screenWidth * paraDefaultItem / 720);
    }

}
