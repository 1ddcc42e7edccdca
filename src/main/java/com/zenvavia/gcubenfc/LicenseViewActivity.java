/*
 * Shows the bundled Apache license page from app assets in a WebView with JavaScript on, scroll
 * bars hidden and a transparent background; show() starts it from any Context.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class LicenseViewActivity extends Activity {
	WebView mWebView;
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.activity_license_view);
    	
        mWebView = (WebView) findViewById(R.id.webview_help);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // 0x00FFFFFF has alpha 0, so the layout behind the WebView shows through.
        mWebView.setBackgroundColor(0x00FFFFFF);
        
        mWebView.loadUrl("file:///android_asset/apachelicense.html");
    }

    public static void show(final Context context) {
        final Intent intent = new Intent(context, LicenseViewActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
        // start this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }    
}
