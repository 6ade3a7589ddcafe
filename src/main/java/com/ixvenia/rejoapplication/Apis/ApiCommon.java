/*
 * Wraps the app's account and common endpoints: login, registration, verification codes, password
 * reset, file uploads, user counts and the Android version check. Each public method builds a
 * Volley request, tags it with REQ_TAG and adds it to the queue from ApiBase, so it returns at
 * once and the result comes later through the HttpRequestListener. Every response handler parses
 * the body as JSON with a required integer code and string msg plus an optional data field, and
 * hands them on in a ResponseData. A body that fails to parse and any network error both reach the
 * listener as null. Only login also reports cookies, through a second listener called while the
 * response is parsed, before the body is delivered.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.DataModels.VersionInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpCookieListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond ApiBase's context and queue, so one instance can have several
 * requests in flight, and one cancelAll call drops all of them together.
 */
public class ApiCommon extends ApiBase {

    /**
     * The context goes to ApiBase, which uses it to reach the shared queue and later to read the
     * saved token and locale for getBaseHeaders.
     */
    public ApiCommon(Context context) {
        super(context);
    }

    /**
     * Posts params as form fields without calling getBaseHeaders, so no token or language header
     * is sent. The cookie listener fires first, from parseNetworkResponse, and the request
     * listener later with a ResponseData whose data is a UserInfo, or null when the reply has no
     * data.
     */
    public void login(final Map<String, String> params, final HttpRequestListener requestListener, final HttpCookieListener cookieListener) {
        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "login", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // the body carries the user's token, so it is not logged
                ALog.d("onResponse", "onResponse");

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    // has is true even for a JSON null value, and getJSONObject then throws, so a
                    // null or non-object data makes the whole call report null although code and
                    // msg were read.
                    if(jsonObject.has("data")){
                        data = jsonObject.getJSONObject("data");
                    }

                    UserInfo userInfo = null;

                    if(data != null){
                        userInfo = new UserInfo(data);
                    }

                    // A failing server code still arrives as a ResponseData; the listener gets
                    // null only for network errors and unparsable bodies, so callers must check
                    // the code themselves.
                    ResponseData responseData = new ResponseData(code,msg,userInfo);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    // Any JSONException ends here, whether from a body that is not JSON or from a
                    // missing code or msg, and the listener cannot tell it apart from a network
                    // failure.
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError is dropped, so a timeout, a lost connection and an HTTP error
                // status all look the same to the listener: a null result.
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads this map when it builds the form-encoded POST body on its network
                // thread, and the caller's own map object is returned, not a copy.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // collect the session cookies of the login response
                String cookie = response.headers.get("Set-Cookie");
                // response.headers gives one Set-Cookie value, while allHeaders keeps every
                // header; the loop checks values under any header name and keeps the last one
                // containing JSESSIONID=, since it never breaks.
                List<Header> headers = response.allHeaders;
                String jSession = null;
                for (int i = 0;i < headers.size();i++) {
                    String headerValue = headers.get(i).getValue();
                    if (headerValue.contains("JSESSIONID=")) {
                        jSession = headerValue;
                    }
                }
                // Both sources can hold the same header: with a lone Set-Cookie of JSESSIONID=abc;
                // Path=/, cookie and jSession are the same text and the list holds it twice. With
                // neither found, the listener still gets an empty list.
                List<String> cookies = new ArrayList<>();
                if(cookie != null){
                    cookies.add(cookie);
                }
                if(jSession != null){
                    cookies.add(jSession);
                }
                // This runs on Volley's network thread, not the main thread, and before
                // onResponse, so it fires even when the body later fails to parse.
                if(cookieListener != null){
                    cookieListener.responseWithCookies(cookies);
                }
                // StringRequest decodes the body with the charset from the response headers and
                // passes that string on to onResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // The tag lets cancelAll on this instance remove the request; a cancelled request calls
        // neither listener, so nothing should wait for a reply after cancelling.
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * Same flow as login without cookies: a form POST without the base headers, and any data in
     * the reply is ignored, so the ResponseData always carries null data.
     */
    public void register(final Map<String, String> params, final HttpRequestListener requestListener) {
        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "common/register", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    ResponseData responseData = new ResponseData(code,msg,null);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }


    /**
     * Like register, it sends no base headers and drops the reply's data; only code and msg reach
     * the caller.
     */
    public void sendCode(final Map<String, String> params, final HttpRequestListener requestListener) {
        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "common/sendCode", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    ResponseData responseData = new ResponseData(code,msg,null);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * Sends the file at filePath as a MultipartRequest. MultipartRequest takes the error listener
     * before the success listener, the reverse of StringRequest's order.
     */
    public void uploadFile(final String filePath, final HttpRequestListener requestListener) {
        // getBaseHeaders reads the token and locale now, so a token saved after this call is not
        // sent with this request.
        final Map<String,String> headers = getBaseHeaders();
        File file = new File(filePath);
        MultipartRequest multipartRequest = new MultipartRequest(BASE_URL + "common/uploadFile", new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("error","error");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ALog.d("onResponse","onResponse");
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // A reply without data leaves an empty string here, while checkCode starts
                    // from null, so callers of the two must test for a missing value differently.
                    String data = "";
                    if(jsonObject.has("data")){
                        data = jsonObject.getString("data");
                    }
                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, file) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Supplies no extra fields, unlike uploadFileWithParameter, which returns its
                // params here.
                return null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        multipartRequest.setTag(REQ_TAG);
        requestQueue.add(multipartRequest);
    }

    /**
     * Posts the file to userModel/add with params both in the URL query and from getParams.
     * buildURI adds only entries whose value is a non-null String, so for name=a and type=null the
     * URL ends in userModel/add?name=a.
     */
    public void uploadFileWithParameter(String filePath, final Map<String, String> params, final HttpRequestListener requestListener){
        String url = buildURI(BASE_URL + "userModel/add", params).toString();
        File file = new File(filePath);
        // Headers are taken after the URL is built but before the request is queued, so they match
        // the account state at the time of the call.
        final Map<String,String> headers = getBaseHeaders();
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("error","error");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ALog.d("onResponse","onResponse");
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    String data = "";
                    if(jsonObject.has("data")){
                        data = jsonObject.getString("data");
                    }
                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, file, 1) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };

        multipartRequest.setTag(REQ_TAG);
        requestQueue.add(multipartRequest);
    }

    /**
     * A GET to common/getUserCount with the base headers; data in the reply must be a JSON object,
     * or the call reports null.
     */
    public void getUserCount(final Map<String, String> params, final HttpRequestListener requestListener){
        final Map<String,String> headers = getBaseHeaders();
        StringRequest request = new StringRequest(Request.Method.GET, BASE_URL + "common/getUserCount", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if(jsonObject.has("data")){
                        data = jsonObject.getJSONObject("data");
                    }

                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * Same parsing and headers as getUserCount, but against a full URL of its own, so changing
     * BASE_URL does not move this request.
     */
    public void getUserCountMinProgram(final Map<String, String> params, final HttpRequestListener requestListener){
        final Map<String,String> headers = getBaseHeaders();
        StringRequest request = new StringRequest(Request.Method.GET, "https://service.example/service-api/app/common/getUserCount", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if(jsonObject.has("data")){
                        data = jsonObject.getJSONObject("data");
                    }

                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }


    /**
     * Posts params to common/check/code with the base headers; data is read as a string and stays
     * null when the reply has none.
     */
    public void checkCode(final Map<String, String> params, final HttpRequestListener requestListener) {
        final Map<String,String> headers = getBaseHeaders();
        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "common/check/code", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    String data = null;
                    if(jsonObject.has("data")){
                        data = jsonObject.getString("data");
                    }
                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * Unlike register and sendCode, this POST carries the base headers, so a saved token and the
     * language flag go with it; data, when present, must be an object.
     */
    public void resetPassword(final Map<String, String> params, final HttpRequestListener requestListener) {
        final Map<String,String> headers = getBaseHeaders();
        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "common/resetPassword", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    JSONObject data = null;
                    if(jsonObject.has("data")){
                        data = jsonObject.getJSONObject("data");
                    }

                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }

    /**
     * A data object becomes a VersionInfo; a reply without data gives a ResponseData with null
     * data rather than a null result.
     */
    public void getAndroidVersionInfo(final Map<String, String> params, final HttpRequestListener requestListener){
        final Map<String,String> headers = getBaseHeaders();
        StringRequest request = new StringRequest(Request.Method.GET, BASE_URL + "common/getAndroidVersionInfo", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ALog.d("onResponse", response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    VersionInfo data = null;
                    if(jsonObject.has("data")){
                        // A JSON null or non-object data throws in getJSONObject before
                        // VersionInfo is built, so the listener gets null instead of a
                        // ResponseData.
                        JSONObject mapObject = jsonObject.getJSONObject("data");
                        data = new VersionInfo(mapObject);
                    }

                    ResponseData responseData = new ResponseData(code,msg,data);
                    if(requestListener != null){
                        requestListener.responseWithData(responseData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(requestListener != null){
                        requestListener.responseWithData(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if(requestListener != null){
                    requestListener.responseWithData(null);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        // The same tag as every other call here, so cancelAll also drops a pending version check.
        request.setTag(REQ_TAG);
        requestQueue.add(request);
    }
}
