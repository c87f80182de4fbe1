/*
 * Wraps one shared Volley request queue with helpers for JSON POST and GET requests and a
 * plain-string GET. init must run before any request is made; the JSON POST returns silently while
 * the queue is null. Every error becomes a JSONObject holding errMsg, which is passed to onFail.
 * The WithAppid variants add an appid header on top of the JSON content type, and listeners may be
 * null, in which case results are dropped. Volley delivers all these callbacks on the main thread.
 */
package com.meltetro.mingame;

import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    public interface HttpListener {
        void onSuccess(JSONObject resp);
        void onFail(JSONObject resp);
    }

    public interface StringRequestListener {
        void onSuccess(String resp);
        void onFail(JSONObject resp);
    }

    /**
     * The single shared queue, replaced on every call to init.
     */
    protected static RequestQueue requestQueue = null;

    /**
     * Creates the queue bound to the application context, so it is not tied to any one activity's
     * lifetime.
     */
    public static synchronized void init(Application application) {
        requestQueue = Volley.newRequestQueue(application);
    }

    public static synchronized RequestQueue getRequestQueue(){
        return requestQueue;
    }

    /**
     * Same as httpGet with headers, except the only extra header is appid.
     */
    public static void httpGetWithAppid(String url, HttpListener listener) {
        Map<String, String> header = new HashMap<>();
        header.put("appid", Constants.APPID);
        httpGet(url, header, listener);
    }

    public static void httpPostWithAppid(String url, JSONObject body, HttpListener listener) {
        Map<String, String> header = new HashMap<>();
        header.put("appid", Constants.APPID);
        httpPost(url, body, header, listener);
    }

    /**
     * POST with only the default and Content-Type headers, without appid.
     */
    public static void httpPost(String url, JSONObject body, HttpListener listener) {
        httpPost(url, body, null, listener);
    }

    /**
     * Sends body as JSON and returns the parsed reply object. A reply that is not a JSON object
     * goes to the error path instead.
     */
    public static void httpPost(String url, JSONObject body, Map<String, String> extraHeader, HttpListener listener) {
        if (requestQueue == null) {
            return;
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, body, resp-> {
                    if (listener != null) listener.onSuccess(resp);
                }, error -> {
                    if (listener != null) {
                        JSONObject resp = new JSONObject();
                        try {
                            // error.getMessage() can be null, and putting a null value removes the
                            // key, so the object passed to onFail can be empty.
                            resp.put("errMsg", error.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onFail(resp);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Starts from the base headers so Volley's defaults are kept, then adds
                        // Content-Type, then the extraHeader entries. An entry with the same key
                        // replaces the earlier value, so a Content-Type in extraHeader wins.
                        Map<String, String> headers = new HashMap<>(super.getHeaders());
                        headers.put("Content-Type", "application/json");

                        if (extraHeader != null) {
                            for (String key : extraHeader.keySet()) {
                                headers.put(key, extraHeader.get(key));
                            }
                        }
                        return headers;
                    }
                };
        requestQueue.add(jsonObjectRequest);
    }

    public static void httpGet(String url, HttpListener listener) {
        httpGet(url, null, listener);
    }

    /**
     * Returns the raw response text; the queue is used directly, so init must have run first.
     */
    public static void httpGet(String url, StringRequestListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) listener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    JSONObject jsonResp = new JSONObject();
                    try {
                        jsonResp.put("errMsg", error.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFail(jsonResp);
                }
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * GET with a null body. Headers are built the same way as in httpPost, and the reply must
     * parse as a JSON object to reach onSuccess.
     */
    public static void httpGet(String url, Map<String, String> extraHeader, HttpListener listener) {
        JsonObjectRequest jsonObjectRequest =
            new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, resp-> {
                if (listener != null) listener.onSuccess(resp);
            }, error -> {
                if (listener != null) {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("errMsg", error.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onFail(resp);
                }
            }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("Content-Type", "application/json");

                if (extraHeader != null) {
                    for (String key : extraHeader.keySet()) {
                        headers.put(key, extraHeader.get(key));
                    }
                }
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
