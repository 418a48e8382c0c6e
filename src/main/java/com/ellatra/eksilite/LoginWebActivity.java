/*
 * Lets the user log in on the site's own /giris page inside a WebView, then takes the session
 * cookies from it. After each page load, WebClient stores the URL in latestUrl and injects a
 * script that passes the page HTML to MyJavaScriptInterface.processHTML under the name HTMLOUT.
 * When that HTML contains "badi", the a and sticky_id cookies for latestUrl are copied into
 * Holder.loginCookies and prefs, and MainActivity opens.
 */
package com.ellatra.eksilite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

public class LoginWebActivity extends AppCompatActivity {

/**
 * Written by WebClient when a page finishes and read by processHTML to fetch that page's cookies.
 */
String latestUrl;

@Override
protected void onCreate(Bundle savedInstanceState) {
	if (!Holder.limonTema) setTheme(R.style.orangeTheme);

	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_web);

	WebView webview = findViewById(R.id.webView);
	webview.setWebViewClient(new WebClient());
	webview.getSettings().setJavaScriptEnabled(true);
	webview.loadUrl(Holder.baseURL + "/giris");
	// The name HTMLOUT must match the window.HTMLOUT call in the script WebClient injects.
	webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
	Toast.makeText(this, "üyeliğine giriş yaptıktan 1-2 saniye sonra otomatik olarak " +
			"yönlendirileceksin", Toast.LENGTH_LONG).show();
}

class MyJavaScriptInterface {

	@JavascriptInterface
	public void processHTML(String html) {
		// The text badi appearing in the page is taken as the sign that the login succeeded.
		if (html.contains("badi")) {
			Log.d("GİRİŞ", "giriş yapmış gibisin");
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(latestUrl);
			// sadece belirli çerezlerimizi kaydedelim
			SharedPreferences sharedPref = getApplicationContext()
					.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			Holder.loginCookies = new HashMap<>();
			// The cookie string has the form name=value; name=value, so each piece is trimmed
			// before its prefix is matched. Example: " sticky_id=xyz" trims to "sticky_id=xyz",
			// and substring(10) leaves "xyz".
			String[] splittedCookies = cookies.split(";");

			/** splitted cookies'in içinde bu değerler var
			 * a=...
			 * sticky_id=...
			 **/
			for (int i = 0; i < splittedCookies.length; i++) {
				String cookie = splittedCookies[i].trim();

				if (cookie.startsWith("a=")) {
					String a = cookie
							.substring(2, cookie.length());
					Holder.loginCookies.put("a", a);


					editor.putString("a", a);
				}
				if (cookie.startsWith("sticky_id=")) {
					String sticky_id = cookie
							.substring(10, cookie.length());
					Holder.loginCookies.put("sticky_id", sticky_id);

					editor.putString("sticky_id", sticky_id);
				}
			}
			editor.commit();
			Intent intent = new Intent(LoginWebActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			Log.e("GİREMEYİŞ", "Giriş yapamamış gibisin");
		}
	}
}

private class WebClient extends WebViewClient {


	@Override
	public void onPageFinished(WebView view, final String url) {
		latestUrl = url;
		// Runs after every page load, so the check repeats as the user moves through pages until
		// it succeeds.
		view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document" +
				".getElementsByTagName('html')[0].innerHTML+'</head>');");
	}

}


} // main class bracket
