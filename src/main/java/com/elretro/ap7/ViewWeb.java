/*
 * Shows a web page in a WebView, taking the "URL" and "Title" extras from the launching intent. A
 * spinner is shown while the page loads and hidden when loading finishes or fails; a failure also
 * shows a server-unreachable alert. With no extras or an empty URL, nothing is loaded and the
 * spinner stays hidden.
 */
package com.elretro.ap7;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewWeb extends BaseActivity {
	private WebView webView1;
	private ProgressBar progressLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PAGENAME = "WebView";
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_web);
		InitPage();
	}

	
	private void InitPage()
	{
		progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
		
		Bundle extras = getIntent().getExtras();
		// Hidden by default, so it only appears when a URL is actually loaded.
		progressLoading.setVisibility(View.GONE);
	
		
		if (extras != null) {
			// Missing keys fall back to empty strings, so the length check below skips loading.
			String url = extras.containsKey("URL") ? extras.getString("URL") : "";
		    String title = extras.containsKey("Title") ? extras.getString("Title") : "";
		    
			if (url.length() > 0) 
			{
				progressLoading.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtTitleText)).setText(title);
				webView1 = (WebView) findViewById(R.id.webView1);
				webView1.setWebViewClient(new MyWebViewClient());
			   WebSettings settings = webView1.getSettings();
				settings.setJavaScriptEnabled(true);
				
				// Together these scale the page to fit the screen width.
				settings.setLoadWithOverviewMode(true);
				settings.setUseWideViewPort(true);
				
				webView1.loadUrl(url);
			}
		}
	}
	
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
	
		    case R.id.btnBack :
			    super.onBackPressed();
			    break;
		}
	}
	
	
	private class MyWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow links itself instead of handing them to
			// another app.
			return false;
		}
		
		/**
		 * Ends the spinner started in InitPage.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressLoading.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressLoading.setVisibility(View.GONE);
			ShowAlert( GetString(R.string.error), GetString(R.string.server_unreachable));
		}
	}
}
