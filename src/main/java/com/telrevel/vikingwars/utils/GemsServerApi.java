/*
 * Sends one form-encoded HTTP POST on a background thread and passes the parsed JSON reply to an
 * optional handler on the UI thread. Parameters are added before execute() through addParameter,
 * which can turn bitmaps, byte arrays or image files into Base64 text using CommonUtils.
 * doInBackground fills response, responseJSON and result, onPostExecute then calls the handler,
 * and the getJSON helpers read fields from the stored reply afterwards. Failures are logged and
 * leave result false and responseJSON null.
 */
package com.telrevel.vikingwars.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GemsServerApi extends AsyncTask<Void, Void, Void> {
	public static final String TAG = GemsServerApi.class.getCanonicalName();
	
	/**
	 * These are in seconds; doInBackground multiplies them by 1000 to get the milliseconds
	 * HttpConnectionParams expects.
	 */
	public static final int MAX_CONNECTION_TIMEOUT = 10;
	public static final int MAX_SO_TIMEOUT = 10;
	/**
	 * These are type flags for addParameter. With PARAMETER_AS_IMAGEPATH the path is replaced by
	 * the image's Base64 text, and an extra filename pair is added.
	 */
	public static final int PARAMETER_AS_STRING = 0;
	public static final int PARAMETER_AS_IMAGEPATH = 1;
	
	/**
	 * Called on the UI thread once the request has finished.
	 */
	public interface OnCompleteHandler {
		public void onComplete(GemsServerApi inServerApi, JSONObject responseJSON) throws JSONException;
	}
	
	private String url;
	private List<NameValuePair> parameterList;
	private String response;
	private JSONObject responseJSON;
	private Boolean result;
	private OnCompleteHandler onCompleteHandler;
	
	///////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////
	public GemsServerApi() {
		this(null, null, null);
	}
	
	public GemsServerApi(String inURL) {
		this(inURL, null, null);
	}
	
	public GemsServerApi(String inURL, OnCompleteHandler inOnCompleteHandler) {
		this(inURL, null, inOnCompleteHandler);
	}
	
	/**
	 * result starts false and response starts null until a request completes; result turns true
	 * once a 200 reply has been read as JSON.
	 */
	public GemsServerApi(String inURL, List<NameValuePair> inParameterList, OnCompleteHandler inOnCompleteHandler){
		Log.d(TAG, String.valueOf(inURL));
		setUrl(inURL);
		setParameterList(inParameterList);
		setOnCompleteHandler(inOnCompleteHandler);
		setResponse(null);
		setResult(false);
	}
	
	@Override
	protected Void doInBackground(Void... params) {

    	// A new client is made for each run and shut down in finally, so tasks never share
    	// connections.
    	HttpClient httpClient = new DefaultHttpClient();
        //Timeout Limit
        HttpParams httpParams = httpClient.getParams();
        httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        HttpConnectionParams.setConnectionTimeout(httpParams, MAX_CONNECTION_TIMEOUT*1000);
        HttpConnectionParams.setSoTimeout(httpParams, MAX_SO_TIMEOUT*1000);
        HttpPost hp = new HttpPost(getUrl());
        
        try {
	        // With no parameters, the POST is sent without a body.
	        if (parameterList != null){
	        	hp.setEntity(new UrlEncodedFormEntity(parameterList, "UTF-8" ));
	        }
			HttpResponse httpResponse = httpClient.execute(hp);
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The body is read only for status 200; any other status leaves response null and
            // result false.
            if (statusCode == HttpStatus.SC_OK) {
                response = inputStreamToString(httpResponse.getEntity().getContent());
                // If the body is not a JSON object, the JSONException is caught below: response
                // keeps the raw text, responseJSON stays null and result stays false.
                responseJSON = new JSONObject(response);
                setResult(true);
            } else{
            	Log.d(TAG, "Error : "+statusCode);
            }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute() called");
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "onPostExecute() called");
		try {
			// The handler is called even when the request failed, and then receives null. Any
			// exception it throws, including JSONException, is caught and logged here.
			if (onCompleteHandler != null){
				onCompleteHandler.onComplete(this, responseJSON);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	/**
	 * The stream is read with the platform's default charset and line breaks are dropped, so
	 * "a\nb" becomes "ab"; on a read error, the text read so far is returned.
	 */
	private String inputStreamToString(InputStream is) {
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    try {
			while ((line = rd.readLine()) != null) {
			    total.append(line); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total.toString();
	}
	
	///////////////////////////////////////////////////////////
	// Getters and Setters
	///////////////////////////////////////////////////////////
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public List<NameValuePair> getParameterList() {
		return parameterList;
	}
	
	public void setParameterList(List<NameValuePair> parameterList) {
		this.parameterList = parameterList;
	}
	public void addParameter(String inName, String inValue) {
		addParameter(inName, inValue, PARAMETER_AS_STRING);
	}
	public void addParameter(String inName, Bitmap bitmap) {
		addParameter(inName, CommonUtils.imageToBase64(bitmap));
	}
	public void addParameter(String inName, byte[] bytes) {
		addParameter(inName, CommonUtils.bytesToBase64(bytes));
	}
	/**
	 * The list is created on first use. For PARAMETER_AS_IMAGEPATH with name "photo" and path
	 * "/x/y.png", two pairs are added: first "photo_filename"="y.png", then "photo" holding the
	 * image as Base64. Calls must come before execute(), because doInBackground reads
	 * parameterList.
	 */
	public void addParameter(String inName, String inValue, int inType) {
		if (parameterList == null) setParameterList(new ArrayList<NameValuePair>());
		if (inType == PARAMETER_AS_IMAGEPATH) {
			parameterList.add(new BasicNameValuePair(inName + "_filename", new File(inValue).getName()));
			inValue = CommonUtils.imageToBase64(inValue);			
		} 
		parameterList.add(new BasicNameValuePair(inName, inValue.toString()));
}

	
	public String getResponse() {
		return response;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public JSONObject getResponseJSON() {
		return responseJSON;
	}

	public void setResponseJSON(JSONObject responseJSON) {
		this.responseJSON = responseJSON;
	}

	public Boolean getResult() {
		return result;
	}
	public void setResult(Boolean result) {
		this.result = result;
	}
	public OnCompleteHandler getOnCompleteHandler() {
		return onCompleteHandler;
	}
	public void setOnCompleteHandler(OnCompleteHandler onCompleteHandler) {
		this.onCompleteHandler = onCompleteHandler;
	}
	
	public String getJSONString(String key) {
		return this.getJSONString(key, null);
	}
	/**
	 * Returns null when there is no JSON reply at all. defaultString is used only when the reply
	 * lacks the key, because getString throws in that case.
	 */
	public String getJSONString(String key, String defaultString) {
		if (responseJSON == null) return null;
		try {
			return this.responseJSON.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultString;
		}
	}
	public Boolean getJSONBoolean(String key) {
		// Only the exact lowercase string "true" counts as true; no reply or no key gives false.
		return "true".equals(this.getJSONString(key));
	}
	/**
	 * -9999 is returned when the reply, the key or a parsable integer is missing; "12" gives 12.
	 */
	public int getJSONInteger(String key) {
		int result = -9999;
		try {
			result = Integer.parseInt(this.getJSONString(key));
		} catch(Exception e) {
		}
		return result;
	}
}
