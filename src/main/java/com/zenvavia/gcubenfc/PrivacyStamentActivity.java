/*
 * Shows a bundled HTML page from the app's assets in a WebView with JavaScript enabled, no scroll
 * bars and a transparent background. show() adds FLAG_ACTIVITY_NEW_TASK so that any Context,
 * including a non-activity one, can start this screen.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyStamentActivity extends Activity {
	static final String Tag = "sam4s.help.url";
	
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_statement);

		mWebView  = (WebView)findViewById(R.id.webview_help);		
		mWebView.getSettings().setJavaScriptEnabled(true);		
		mWebView.setHorizontalScrollBarEnabled(false);  
		mWebView.setVerticalScrollBarEnabled(false);
		// fully transparent white
		mWebView.setBackgroundColor(0x00FFFFFF);
		mWebView.loadUrl("file:///android_asset/privacystatement.html");	
		
	}
	
	public static void show(Context context) {
		Intent intent = new Intent(context, PrivacyStamentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		context.startActivity(intent);
	}

}
