/*
 * Shows the help page in a web view and returns to the gems activity when the close button is
 * pressed. The address joins the notice base URL, the help path and the device language from
 * GemsConfig, in that order. Links clicked inside the page load in the same view.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.telrevel.vikingwars.utils.GemsConfig;

public class ActivityHelpPageWindow extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( getResources().getIdentifier("activity_help_page_window", "layout", getPackageName()) );
		ShowWebViewController();
		 InterFaceController();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void ShowWebViewController()
	{
		// This is plain concatenation, so the configured parts must carry any slashes or query
		// separators themselves.
		String WebViewURL = GemsConfig.getProperty("url.base.notice") 
							+ GemsConfig.getProperty("url.help") 
							+ GemsConfig.getLocalLanguage(this);
	 	  WebView kWebView = findViewById( getResources().getIdentifier("webView2", "id", getPackageName()) );
	 	  kWebView.setVerticalScrollbarOverlay(true);
	 	  kWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	 	  kWebView.getSettings().setJavaScriptEnabled(true);
		  kWebView.setWebViewClient( new WebViewClientClass() );
		  kWebView.loadUrl( WebViewURL );
	}
	
	private void InterFaceController()
	{
	    Button btnClose = findViewById(getResources().getIdentifier("button2", "id", getPackageName()));
        btnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				 moveToMainActivity();
			}
        });
	}

	/**
	 * Starts gems with a fade transition and then finishes, so pressing back does not return to
	 * the help page.
	 */
	private void moveToMainActivity(){
        Intent intent = new Intent(ActivityHelpPageWindow.this, gems.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
	}	 
	
	private class WebViewClientClass extends WebViewClient
	{  
	      /**
	       * Loads every link in this same web view and returns true, so the system does not open
	       * the link elsewhere.
	       */
	      public boolean shouldOverrideUrlLoading(WebView view, String url) 
	      {  
	    	  Log.d("Noti", "shouldOverrideUrlLoading");
	    	  view.loadUrl(url);  
	    	  return true;  
	      }  
	}
}
