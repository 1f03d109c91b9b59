/*
 * Shows a web page whose address is stored under "event_url" in the app's private preferences,
 * with a close button that goes to the gems activity. onCreate inflates the layout by resource
 * name, loads the page and then wires the button. If no address is stored, it leaves for gems at
 * once. While a page loads, a managed progress dialog is shown from onPageStarted and dismissed
 * from onPageFinished, and onCreateDialog builds that dialog.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ActivityEventPageWindow extends Activity
{
	/**
	 * Id of the progress dialog, shared by showDialog, dismissDialog and the switch in
	 * onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS_WEBVIEW = 0;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView( getResources().getIdentifier("activity_event_page_window", "layout", getPackageName()) );
		ShowWebViewController();
		 InterFaceController();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void ShowWebViewController()
	{
		// The preference file name and key must match whatever stores the event address. A missing
		// key yields null and sends the user to gems without loading anything.
		SharedPreferences pref = getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
		String strUrl = pref.getString("event_url", null);
		if(strUrl==null){
			Log.d("(event)", "ActivityEventPageWindow URL Error!!! ");
			moveToMainActivity();
		}else{
	 	   WebView kWebView = findViewById( getResources().getIdentifier("webView3", "id", getPackageName()) );
	 	  kWebView.setVerticalScrollbarOverlay(true);
	 	  kWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	 	  kWebView.getSettings().setJavaScriptEnabled(true);
		  // Adds the progress dialog to the same-view link handling of WebViewClientClass.
		  // showDialog builds the dialog once through onCreateDialog and reuses it for later
		  // loads.
		  kWebView.setWebViewClient( new WebViewClientClass() {
			  @Override
	            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	                try {
	                    showDialog(DIALOG_PROGRESS_WEBVIEW);
	                } catch(Exception e) {
	                }
	            }
			  
			  	 @Override
		            public void onPageFinished(WebView view, String url) {
		                try {
		                    // dismissDialog throws when the dialog was never shown through
		                    // showDialog, and the empty catch absorbs that case.
		                    dismissDialog(DIALOG_PROGRESS_WEBVIEW);
		                } catch(Exception e) {
		                }

		            }
		        });
		 	  kWebView.loadUrl( strUrl );
		}	
	}
	
	private void InterFaceController()
	{
	    Button btnClose = findViewById(getResources().getIdentifier("button3", "id", getPackageName()));
        btnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
	        	moveToMainActivity();
			}
        });
	}

	private void moveToMainActivity()
	{
		Log.d("Noti", "moveToMainActivity");
		Intent intent = new Intent(ActivityEventPageWindow.this, gems.class);
		// CLEAR_TOP closes the activities above an existing gems instance in the task, this one
		// included. No finish call is made here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private class WebViewClientClass extends WebViewClient
	{  
	      public boolean shouldOverrideUrlLoading(WebView view, String url) 
	      {  
	    	  Log.d("Noti", "shouldOverrideUrlLoading");
	    	  view.loadUrl(url);  
	    	  return true;  
	      }  
	}
	
	 /**
	  * Builds an indeterminate, cancelable progress dialog for the web view id. Any other id falls
	  * through to the default implementation.
	  */
	 @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog = null;
	        switch(id) {
	            case DIALOG_PROGRESS_WEBVIEW:
	                dialog = new ProgressDialog(ActivityEventPageWindow.this);
	                ((ProgressDialog)dialog).setMessage(	"로딩중입니다. \n잠시만 기다려주세요.");
	                ((ProgressDialog)dialog).setIndeterminate(true);
	    			((ProgressDialog)dialog).setCancelable(true);
	                break;
	            default:
	                dialog = super.onCreateDialog(id);
	                break;
	        }
	        return dialog;
	    }
}
