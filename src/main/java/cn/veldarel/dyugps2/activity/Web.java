/*
 * Shows the page given by the intent's "url" extra in a WebView, under the "title" extra as
 * heading. JavaScript, DOM storage, database storage and geolocation are turned on. Links with one
 * custom scheme are handed to an external app. Other links load inside the view. Geolocation is
 * granted only to the page's own origin. The back key walks the WebView history before leaving the
 * screen.
 */
package cn.veldarel.dyugps2.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.veldarel.dyugps2.R;

public class Web extends BActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));

		webView = (WebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
		webSettings.setDatabaseEnabled(true);   //开启 database storage API 功能
        // Geolocation permissions are stored in the app-private directory "database".
        String cacheDirPath = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(cacheDirPath);
        webView.requestFocus();
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links with this scheme go to whatever app handles them via ACTION_VIEW. True is
				// returned even when no app is found, so the WebView never tries to load the link
				// itself.
				if (url.startsWith("weixin://")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// Final so the chrome client below can compare each requesting origin with the page's
		// address.
		final String pageUrl = getIntent().getStringExtra("url");
		webView.setWebChromeClient(new WebChromeClient() {
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants geolocation only when the origin matches the page URL. The last argument
				// false means the choice is not remembered and is asked again next time.
				callback.invoke(origin, isSameOrigin(origin, pageUrl), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		webView.loadUrl(pageUrl);
	}

	/**
	 * Returns true only when neither is null and scheme, host and port all match; scheme and host
	 * ignore case. getPort is -1 when no port is written, so an origin with an explicit :443 and a
	 * page URL without a port give 443 against -1 and return false.
	 */
	private static boolean isSameOrigin(String origin, String url) {
		if (origin == null || url == null) {
			return false;
		}
		Uri originUri = Uri.parse(origin);
		Uri pageUri = Uri.parse(url);
		return originUri.getScheme() != null && originUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
				&& originUri.getHost() != null && originUri.getHost().equalsIgnoreCase(pageUri.getHost())
				&& originUri.getPort() == pageUri.getPort();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first; only when there is none left does the default
		// handling close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
