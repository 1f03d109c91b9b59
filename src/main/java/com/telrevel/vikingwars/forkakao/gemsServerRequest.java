/*
 * Sends one form POST per thread, and only once the caller calls start. run turns every map entry
 * into a pair of strings, encodes the pairs as UTF-8 form data and lets the HttpClient pass the
 * response to the given handler, whose return value is dropped. Nothing comes back to the caller,
 * and any exception, including one the handler throws, ends as a single log line.
 */
package com.telrevel.vikingwars.forkakao;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs the params form-encoded to the url on its own thread and hands the response to the
 * ResponseHandler, which answers through its Handler. Failures are only logged.
 */
public class gemsServerRequest extends Thread {

    private static final String TAG = "gemsServerRequest";

    private final String m_strUrl;
    private final HashMap<Object, Object> m_params;
    private final ResponseHandler<String> m_resHandler;

    public gemsServerRequest(String _strUrl, HashMap<Object, Object> _params, ResponseHandler<String> _resHandler, Handler _handler) {
        m_strUrl = _strUrl;
        m_params = _params;
        m_resHandler = _resHandler;
    }

    @Override
    public void run() {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<Object, Object> param : m_params.entrySet()) {
            // String.valueOf turns a null key or value into the text "null", and the map's
            // iteration order sets the order of the form fields.
            form.add(new BasicNameValuePair(String.valueOf(param.getKey()), String.valueOf(param.getValue())));
        }
        try {
            HttpPost post = new HttpPost(m_strUrl);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            new DefaultHttpClient().execute(post, m_resHandler);
        } catch (Exception e) {
            Log.e(TAG, "request to " + m_strUrl + " failed: " + e);
        }
    }
}
