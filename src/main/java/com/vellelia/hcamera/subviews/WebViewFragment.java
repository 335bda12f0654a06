package com.vellelia.hcamera.subviews;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.listeners.OnLoginListener;
import com.vellelia.hcamera.parsers.LoginParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;

public class WebViewFragment extends Fragment implements ApplicationConfigs {

	private WebView mWebView;
	OnLoginListener listener;
	CoreFragmentActivity fragAct;
	String currentNewPageUrl = "";
	boolean isInRegisterMobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a CoreFragmentActivity, or this cast throws.
		fragAct = (CoreFragmentActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_fragment, null);
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("app://")) {
					String response = url.substring(6);
					String method = LoginParser.parseResponse(response);

					if (method.equals("login_success")) {
						if (listener != null) {
							listener.onLoginSuccess(LoginParser
									.parserLoginInfo(response));
						}
						// After login, the view loads a blank page and clears history so Back
						// cannot return to the form.
						view.loadUrl("about:blank");
						view.clearHistory();

					} else if (method.equals("register_success")) {
						if (listener != null) {
							listener.onRegisterSuccess();
						}
					} else if (method.equals("forgetpassword_success")) {
						if (listener != null) {
							listener.onForgetPassSuccess();
						}
					} else if (method.equals("newpage")) {
						currentNewPageUrl = LoginParser.parseNewPage(response);
						// The match is a substring test, so extra query parameters on the new page
						// still set the flag.
						if (currentNewPageUrl
								.contains("http://accounts.example/accounts/register.php?method=register_mobile")) {
							isInRegisterMobile = true;
						}
						view.loadUrl(currentNewPageUrl);
					}
				} else {
					// Returning true for every URL keeps all navigation inside this WebView under
					// this client's control.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// don't show progress dialog on blank url
				if (!url.equals("about:blank")) {
					fragAct.showProgressDialog("", fragAct
							.getString(R.string.loading), true);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Also runs for about:blank, which dismisses any dialog left open.
				fragAct.dismissProgressDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// A failure on the login page or on the current new page resets the view and
				// reports code 8; any other failure reports code 9.
				if (failingUrl
						.contains("https://accounts.example/accounts/login.php?appid=YOUR_APP_ID&secretkey=YOUR_SECRET_KEY&ln=")
						|| (!currentNewPageUrl.equals("") && failingUrl.contains(currentNewPageUrl))) {
					mWebView.loadUrl("about:blank");
					mWebView.clearHistory();
					listener.onLoadPageError(8);
				} else {
					listener.onLoadPageError(9);
				}

			}

		});

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		mWebView.requestFocus(View.FOCUS_DOWN);
		// Returning false leaves the touch to the WebView; the listener only makes sure the view
		// has focus on press and release.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		return view;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void setListener(OnLoginListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true only when a history step was consumed, so the caller handles Back otherwise.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mWebView.canGoBack()) {
			// if user in register mobile and go back = true --> go back 2 step
			// and clear history
			// else = go back only 1 stack
			if (isInRegisterMobile) {
				// Two steps back leave the register-mobile page together with the page before it,
				// and clearing history stops a return to either.
				mWebView.goBack();
				mWebView.goBack();
				mWebView.clearHistory();
				isInRegisterMobile = false;
			} else {
				mWebView.goBack();
			}
			handled = true;
		} else {
			// With no history, the view is cleared and false is returned.
			mWebView.clearView();
			mWebView.clearHistory();
		}
		return handled;
	}

}
