/*
 * Shows a full-screen web page, without a title bar, at an address set through the static setUrl
 * before the activity starts. Pages can call into the app through a JavaScript object named
 * "vikingwars" to send a message via the gems instance, to flag user data for refresh in
 * gemsManager, or to close the activity. onPageStarted records each page address, and the message
 * call proceeds only when that page shares its scheme and host with the starting address. Links
 * with schemes other than http are handed to other apps, and a progress dialog covers each load.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrevel.kakao.KakaoData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ActivityWebViewFullScreen extends Activity
{
	/**
	 * Static, so a caller can set it through setUrl before starting the activity. It stays set for
	 * later launches until it is replaced.
	 */
	private static String m_url;
	/**
	 * Written by onPageStarted on the UI thread and read by the JavaScript interface methods,
	 * which the web view calls on another thread. volatile makes the latest write visible to them.
	 */
	private volatile String m_pageUrl;
	public static void setUrl(String _url)
	{
		m_url = _url;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( getResources().getIdentifier("activity_webview_fullscreen", "layout", getPackageName()));
		
		ShowWebViewController();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void ShowWebViewController()
	{
		// No URL (as after the process was restarted) or one shorter than 5 characters closes the
		// activity without loading anything.
		if(m_url == null || m_url.length()<5)
		{
			finish();
		}
		else
		{
			WebView kWebView = findViewById( getResources().getIdentifier("webView1", "id", getPackageName()) );
	 	  	kWebView.setVerticalScrollbarOverlay(true);
	 	  	kWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	 	  	kWebView.getSettings().setJavaScriptEnabled(true);
	 	  	kWebView.getSettings().setBuiltInZoomControls(false);
	 	  	kWebView.setWebViewClient(new WebViewClientClass(ActivityWebViewFullScreen.this));
	 	  	// Page scripts reach this object as window.vikingwars. Only methods annotated with
	 	  	// @JavascriptInterface can be called from the page.
	 	  	kWebView.addJavascriptInterface(new JavaScriptInterface(ActivityWebViewFullScreen.this), "vikingwars");
		  	kWebView.loadUrl( m_url );
		}
	}
	
    public class JavaScriptInterface
    {
    	Context m_Context;
		JavaScriptInterface(Context _context)
		{
			m_Context = _context;
		}
		
		/**
		 * Compares the current page with m_url by scheme and host, ignoring case; port, path and
		 * query are not compared. For example, a start address on https and a page on http with
		 * the same host give false. The result is also false when either address is unknown or the
		 * start address has no host or scheme.
		 */
		private boolean isStartPageOrigin()
		{
			String current = m_pageUrl;
			if(current == null || m_url == null)
				return false;
			Uri start = Uri.parse(m_url);
			Uri page = Uri.parse(current);
			String host = start.getHost();
			String scheme = start.getScheme();
			return host != null && scheme != null
					&& host.equalsIgnoreCase(page.getHost())
					&& scheme.equalsIgnoreCase(page.getScheme());
		}
		
		@JavascriptInterface
	    public void sendKakaoMsg(String _kakao_id, String _message)
		{
			if(!isStartPageOrigin())
			{
				Log.d( "webview", "sendKakaoMsg ignored" );
				return;
			}
	    	String my_nickname = KakaoData.getInstance().getNickname();
	    	
	    	String decodeMsg = "";
			try
			{
				// Decodes percent escapes and plus signs, so "Hi%20{name}" becomes "Hi {name}".
				// The placeholder is then replaced with the local nickname from KakaoData.
				decodeMsg = URLDecoder.decode(_message, "UTF-8");
			} 
			catch (UnsupportedEncodingException e)
			{
				return;
			}
	    	
			String sendMsg = decodeMsg.replace("{name}", my_nickname);
        	
	    	gems.getInstance().getKakao().sendMessage(_kakao_id, sendMsg);
	    }
		
		@JavascriptInterface
		public void refreshUserData()
		{
			Log.d( "webview", "refreshUserData" );
			// Only sets the refresh flag on gemsManager; nothing is reloaded here.
			gemsManager.getInstance().setNeedRefresh(true);
		}
		
		@JavascriptInterface
		public void finishWebView()
		{
			finish();
		}
    }
	

	private class WebViewClientClass extends WebViewClient
	{
		/**
		 * Created in onPageStarted and reused while it is still showing; onPageFinished dismisses
		 * it.
		 */
		public ProgressDialog progressDialog;
		Context context;
		
		WebViewClientClass(Context _context){
			context = _context;
		}

	      public boolean shouldOverrideUrlLoading(WebView _view, String _url) 
	      {
	    	  // http and https links stay in the WebView. Any other scheme is handed to the system
	    	  // as an ACTION_VIEW intent, and left alone when no installed app opens it.
	    	  if(_url.startsWith("http"))
	    	  {
	    		  _view.loadUrl(_url);
	    	  }
	    	  else
	    	  {
	    		  Uri uri = Uri.parse(_url);
	    		  Intent it  = new Intent(Intent.ACTION_VIEW,uri);
	    		  try
	    		  {
	    		      startActivity(it);
	    		  }
	    		  catch(ActivityNotFoundException e)
	    		  {
	    		  }
	    	  }
	    	  // Both branches return true, so the web view never loads the URL on its own.
	    	  return true;
	      }
	      
	      
	      public void onPageFinished(WebView view, String url) {
	          progressDialog.dismiss();
	      }

	      public void onPageStarted(WebView view, String url, Bitmap favicon) {
	          m_pageUrl = url;
	          // A page that starts while the dialog shows, such as a redirect, keeps that one dialog.
	          if( progressDialog == null || !progressDialog.isShowing() ) {
	              progressDialog = ProgressDialog.show(context, "", "Loading...", true);
	          }
	      }

	      @Override
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	      {
	          super.onReceivedError(view, errorCode, description, failingUrl);
	      }		     
	}
}
