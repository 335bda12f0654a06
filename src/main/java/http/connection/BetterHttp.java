/*
 * Holds one lazily built, pooled Apache HTTP client that every request shares, plus the
 * application Context used to look up the system proxy. updateProxySettings does nothing until
 * setContext has run. get and post only wrap requests; they are sent later on the same client
 * through BetterHttpRequest.send.
 */
package http.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client of UtilHttpConnection: builds GET and POST requests on it and applies the
 * system proxy to it.
 */
public class BetterHttp {

	private static Context appContext;
	private static DefaultHttpClient httpClient;

	public static void setContext(Context context) {
		// Prefers the application context, which lives as long as the process, and falls back to
		// the given one only when that is null.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Routes requests through the proxy of the connected network, or directly when it has none. */
	public static void updateProxySettings() {
		if (appContext == null) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		ProxyInfo proxy = cm != null ? cm.getDefaultProxy() : null;
		// A proxy with a null or empty host counts as none. The parameter is set on the shared
		// client, so it applies to every later request until the next call changes it.
		if (proxy != null && proxy.getHost() != null && proxy.getHost().length() > 0) {
			getClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					new HttpHost(proxy.getHost(), proxy.getPort()));
		} else {
			getClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	/**
	 * Synchronized, so concurrent first calls build only one client. Both the connect and the read
	 * timeouts are 60 s.
	 */
	static synchronized DefaultHttpClient getClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);
			// Requests come from several threads at once, so the connections are pooled.
			SchemeRegistry schemes = new SchemeRegistry();
			schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		}
		return httpClient;
	}

	public static BetterHttpRequest get(String url) {
		return new BetterHttpRequest(new HttpGet(url));
	}

	/**
	 * The body is attached as given, and nothing is sent until send() is called.
	 */
	public static BetterHttpRequest post(String url, HttpEntity body) {
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return new BetterHttpRequest(post);
	}
}
