package com.ixvenia.rejoapplication.Apis;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Result handed to an HttpRequestListener. code and message come from the server's "code" and
 * "msg"; data is whatever the Api class built from "data" (a JSONObject, a model list, bytes ...).
 */
public class ResponseData {

    public static final int successCode = 200;
    // code given to a failed request that has no HTTP status (no connection, timeout)
    private static final int networkErrorCode = -1;

    public int code;
    public String message;
    public Object data;
    public String tag;
    public int total;

    public ResponseData(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * A Volley failure. The code is the HTTP status when there was one, otherwise networkErrorCode,
     * and never successCode; data stays null.
     */
    public ResponseData(VolleyError error) {
        int statusCode = networkErrorCode;
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response != null && response.statusCode != successCode) {
            statusCode = response.statusCode;
        }
        this.code = statusCode;
        this.message = error == null ? null : error.getMessage();
        if (this.message == null && error != null) {
            this.message = error.getClass().getSimpleName();
        }
        this.data = null;
    }
}
