/*
 * Calls an external music API for song search and song URL lookup through Volley, apart from
 * ApiBase's server: it sends no base headers and tags requests with the ApiMusic instance rather
 * than a shared string. searchMusic posts form parameters and turns data.songs into Song objects;
 * detailMusic puts its parameters in the query string and passes the whole reply object on. Unlike
 * the ApiBase classes, a Volley error reaches the listener as a ResponseData built from that
 * error, while a JSON parse failure still gives null.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiMusic {
    /**
     * Ends with a slash, so endpoint names such as music/search are appended with no separator.
     */
    private final String BASE_URL = "https://v2.alapi.cn/api/";

    private RequestQueue requestQueue;

    public ApiMusic(Context context){
        // All instances share ApiBase's one Volley queue. Requests are tagged with their instance,
        // so cancelAll on one instance does not reach requests made through another.
        requestQueue = ApiBase.getSharedQueue(context);
    }

    /**
     * Posts the caller's parameters as a form body and builds a Song for each entry of data.songs.
     */
    public void searchMusic(final Map<String, String> param, final HttpRequestListener requestListener){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, BASE_URL + "music/search",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);
                            // Only code is kept; msg is passed as null whatever the reply
                            // contains.
                            int code = object.getInt("code");

                            // Unlike ApiModel, data and songs are required here: if either is
                            // missing the getter throws, and the listener gets null.
                            JSONObject data = object.getJSONObject("data");
                            JSONArray array = data.getJSONArray("songs");
                            int len = array.length();
                            List<Song> songs = new ArrayList<>();
                            for (int i = 0; i < len; i++){
                                JSONObject modelObj = (JSONObject) array.get(i);
                                songs.add(new Song(modelObj));
                            }
                            ResponseData responseData = new ResponseData(code, null, songs);
                            if (requestListener != null){
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null){
                                requestListener.responseWithData(null);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ALog.d("onErrorResponse", "onErrorResponse");
                        // The error is wrapped rather than dropped, so callers can tell a
                        // transport failure (a ResponseData) from a malformed reply (null).
                        ResponseData responseData = new ResponseData(error);
                        if (requestListener != null){
                            requestListener.responseWithData(responseData);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

        };
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    public void detailMusic(final Map<String, String> param, final HttpRequestListener requestListener){
        // The parameters are encoded into the query string by buildURI, because a GET request
        // carries no form body.
        String url = buildURI(BASE_URL + "music/url", param).toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);

                            // The whole reply object is passed on with successCode; no code field
                            // is checked, so the caller must read the API's own status from the
                            // object.
                            ResponseData responseData = new ResponseData(ResponseData.successCode, null, object);
                            if (requestListener != null){
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null){
                                requestListener.responseWithData(null);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ALog.d("onErrorResponse", "onErrorResponse");
                        ResponseData responseData = new ResponseData(error);
                        if (requestListener != null){
                            requestListener.responseWithData(responseData);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

        };
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Adds each map entry as a query parameter to baseUrl and returns the result. For example,
     * {"id":"a b"} on a base ending in music/url gives music/url?id=a%20b.
     */
    private Uri buildURI(String baseUrl, Map<String, String> params){
        Uri uri = Uri.parse(baseUrl);
        Uri.Builder builder = uri.buildUpon();

        // Parameters follow the map's key iteration order, and appendQueryParameter
        // percent-encodes both names and values.
        for (String name : params.keySet()) {
            builder.appendQueryParameter(name, params.get(name));
        }
        return builder.build();
    }

    /**
     * This cancels only requests made through this instance.
     */
    public void cancelAll(){
        // Volley delivers nothing for a cancelled request, so the listeners of cancelled calls are
        // never invoked.
        requestQueue.cancelAll(this);
    }
}
