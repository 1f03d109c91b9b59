/*
 * Shows the notice page in a web view with a close button, a "do not show again" check box and an
 * optional homepage button. The address joins the notice base URL, the notice path and the device
 * language from GemsConfig. Closing by button or by the back key starts the gems activity with a
 * fade and finishes this one. The check box writes a flag and a notice version into the app's
 * private preferences.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.telrevel.vikingwars.utils.GemsConfig;

public class ActivityNotifyWindow extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( getResources().getIdentifier("dialog_notice", "layout", getPackageName()) );
		ShowWebViewController();
		InterFaceController();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void ShowWebViewController()
	{
		String WebViewURL = GemsConfig.getProperty("url.base.notice") 
							+ GemsConfig.getProperty("url.notice") 
							+ GemsConfig.getLocalLanguage(this);
	 	  WebView kWebView = findViewById( getResources().getIdentifier("webView", "id", getPackageName()) );
	 	  kWebView.setVerticalScrollbarOverlay(true);
	 	  kWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	 	  kWebView.getSettings().setJavaScriptEnabled(true);
		  kWebView.setWebViewClient( new WebViewClientClass() );
		  kWebView.loadUrl( WebViewURL );
	}
	
	private void InterFaceController()
	{
		ImageButton btnClose = findViewById(getResources().getIdentifier("btnClose", "id", getPackageName()));
		btnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				moveToMainActivity();
			}
        });
		
		// Checking the box stores true with the current notice version from gemsManager.
		// Unchecking stores false and version 0. Each value is committed in its own edit.
		CheckBox cbTodayClose = findViewById(getResources().getIdentifier("doNotShowAgain", "id", getPackageName()));
		cbTodayClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	            // Confirms that the event came from the same check box id that was looked up
	            // above.
	            if(buttonView.getId()==getResources().getIdentifier("doNotShowAgain", "id", getPackageName()))
	            {
	                SharedPreferences pref = getSharedPreferences("com.telrevel.vikingwars.forkakao",MODE_PRIVATE);
	        		if(isChecked){
	        			pref.edit().putBoolean("_notice_checked", true).commit();
	        			pref.edit().putInt("NoticeVersion", gemsManager.getInstance().getNoticeCurrentVersion()).commit();
	        		}else{
	        			pref.edit().putBoolean("_notice_checked", false).commit();
	        			pref.edit().putInt("NoticeVersion", 0).commit();
	        		}
	            }
	        }
	    });
		
	 	Button btnHomepage = findViewById(getResources().getIdentifier("btn_homepage", "id", getPackageName()));
	 	// The layout may lack this button. findViewById then returns null, and the button is left
	 	// unwired.
	 	if( btnHomepage != null )
	 	{
	 		btnHomepage.setOnClickListener(new View.OnClickListener() 
	 		{
	 			@Override
	 			public void onClick(View view) 
	 			{
	 				// Opens the address through whichever installed app handles ACTION_VIEW for
	 				// it.
	 				Uri uri = Uri.parse("http://www.homepage.example/pages/game");
	 				Intent it  = new Intent(Intent.ACTION_VIEW,uri);
	 				startActivity(it);
	 			}
	 		});
	 	}	
	}

	/**
	 * The finish call removes this activity, so pressing back does not reopen the notice.
	 */
	private void moveToMainActivity(){
        Intent intent = new Intent(ActivityNotifyWindow.this, gems.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
	}
     
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Back closes the notice the same way the close button does. Other keys return false
    	// without calling super, which reports them as unhandled.
    	switch(keyCode) 
    	{
    	case KeyEvent.KEYCODE_BACK:
    		moveToMainActivity();
        	return true;
    	}
    	return false;
    }

	private class WebViewClientClass extends WebViewClient
	{  
	      /**
	       * Every link loads inside this web view. Returning true keeps the system from handling
	       * the link.
	       */
	      public boolean shouldOverrideUrlLoading(WebView view, String url) 
	      {  
	    	  Log.d("Noti", "shouldOverrideUrlLoading");
	    	  view.loadUrl(url);  
	    	  return true;  
	      }  
	}
}
