/*
 * Wraps the server's user endpoints as Volley string requests queued on the inherited
 * requestQueue. Each public method builds one request, attaches the caller's params (and, in five
 * of the seven methods, the map from getBaseHeaders), queues it and returns at once; the result
 * arrives later through HttpRequestListener.responseWithData. A reply that parses is wrapped in
 * ResponseData with its code, its msg and a payload whose type differs per method, while a network
 * error or any JSON failure delivers null instead. wxLogin also pulls cookie strings out of the
 * raw response headers and hands them to an HttpCookieListener before the parsed reply is
 * delivered.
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
import com.ixvenia.rejoapplication.Interfaces.HttpCookieListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUser extends ApiBase {

    /**
     * Hands the context to ApiBase; requestQueue, getBaseHeaders and the other helpers used below
     * are inherited from it.
     */
    public ApiUser(Context context) {
        super(context);
    }

    // get user info detail.
    public void getUserInfo(Map<String,String> params, HttpRequestListener requestListener) {
        // Read once, when the request is built; the getHeaders override below returns this same
        // map each time Volley asks for headers.
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/user/getUserInfo";
        // Every method in this class and in ApiUserShell uses this same tag, so cancelling by it
        // on the queue drops all of their pending requests at once, not only this one.
        String reqTag = "req_tag";
        // The anonymous listeners and overrides capture params, headers and requestListener, so
        // these must stay effectively final; reassigning any of them in this method would stop it
        // compiling.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Logs the whole raw body before parsing, so even a reply that then fails
                        // to parse still shows up in the log.
                        ALog.d("onResponse", response);
                        try {
                            // The whole parse sits in one try: a body that isn't a JSON object, or
                            // a missing code, msg or data key, throws JSONException and ends in
                            // the null callback below.
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // data must be a JSON array here; an object or a missing key throws.
                            // For a body like {"code":0,"msg":"ok","data":[{...},{...}]} the loop
                            // builds a list of two UserInfo objects, and an empty array gives an
                            // empty list, not null.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            List<UserInfo> userList = new ArrayList<UserInfo>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element is cast straight to JSONObject, so the array is
                                // expected to hold only objects.
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                if (jsonObj != null) {
                                    UserInfo userInfo = new UserInfo(jsonObj);
                                    userList.add(userInfo);
                                }
                            }
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, userList);
                            // The listener is optional; with none the reply is still parsed and
                            // then dropped.
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            // A parse failure is reported the same way as a network failure, with
                            // null, so callers can't tell the two apart from the callback alone.
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a fixed message is logged; the VolleyError with its status and cause is not
                // passed on, and the listener again sees null.
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // For POST, Volley form-encodes this map into the request body; if it is null or
                // empty, no body is written.
                return params;
            }
            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        // Tagging lets the queue cancel this request later by tag; a cancelled request calls
        // neither listener.
        stringRequest.setTag(reqTag);
        // Queuing is asynchronous: this method returns before any network work, and the outcome
        // comes only through requestListener.
        requestQueue.add(stringRequest);
    }

    // get user info detail.
    public void getUser(Map<String,String> params, HttpRequestListener requestListener) {
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/user/getUser";
        String reqTag = "req_tag";
        // A GET request; Volley writes no body for GET, so the getParams override below does not
        // add a body here.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // Unlike getUserInfo, data must be a single JSON object, and it is
                            // passed on raw as the payload without being turned into a UserInfo.
                            JSONObject jsonObj = jsonObject.getJSONObject("data");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, jsonObj);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

    // update user head image.
    public void updateUserHead(Map<String,String> params, HttpRequestListener requestListener) {
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/user/updateUserHead";
        String reqTag = "req_tag";
        // Same POST pattern as getUserInfo, but the reply carries no payload for the caller.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            // Only code and msg are read; any data in the reply is ignored and the
                            // ResponseData payload is null, so callers judge the outcome from code
                            // and msg alone.
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, null);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

    // user feedback.
    public void feedback(Map<String,String> params, HttpRequestListener requestListener) {
        Map<String,String> headers = getBaseHeaders();
        // Posts the params as a form to the feedback endpoint; as with updateUserHead, only code
        // and msg come back to the caller.
        String urlString = "https://api.example/rejo-api/app/opinoin/add";
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, null);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

    // update password.
    public void updatePassword(Map<String,String> params, HttpRequestListener requestListener) {
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/user/updatePassword";
        String reqTag = "req_tag";
        // Same POST shape as updateUserHead: params go out as the form body and the caller gets
        // code and msg with a null payload.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, null);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

    // login by wechat, get user info & cookies.
    public void wxLogin(Map<String,String> params, HttpRequestListener requestListener, HttpCookieListener cookieListener) {
        // No base headers are fetched, and this request has no getHeaders override, so it goes out
        // with Volley's default headers only.
        String urlString = "https://api.example/rejo-api/app/wxLogin";
        String reqTag = "req_tag";
        // Takes a second listener: cookies are reported through cookieListener from
        // parseNetworkResponse, separately from the parsed body that goes to requestListener.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike the other methods, the raw body is not logged here.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            JSONObject jsonObj = null;
                            // data is optional: without the key the payload is null but code and
                            // msg are still delivered. A data key that holds null or a non-object
                            // still throws and yields the null callback.
                            if (jsonObject.has("data")) {
                                jsonObj = jsonObject.getJSONObject("data");
                            }
                            UserInfo userInfo = null;
                            if (jsonObj != null) {
                                // The payload is a single UserInfo built from data, not a list as
                                // in getUserInfo.
                                userInfo = new UserInfo(jsonObj);
                            }
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, userInfo);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
            // get cookies from response headers.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // parseNetworkResponse runs on a Volley worker thread, before the parsed response
                // is delivered, so cookieListener is called first and not necessarily on the
                // thread that gets onResponse. The headers map gives at most one Set-Cookie value
                // even when several were sent.
                String cookieVal = response.headers.get("Set-Cookie");
                // add session cookie.
                List<Header> headerList = response.allHeaders;
                String sessionVal = null;
                // Scans the value of every header, whatever its name, and keeps the last one that
                // contains JSESSIONID=; earlier matches are overwritten.
                for (int j = 0; j < headerList.size(); j++) {
                    Header header = headerList.get(j);
                    String headerVal = header.getValue();
                    if (headerVal.contains("JSESSIONID=")) {
                        sessionVal = headerVal;
                    }
                }
                // The list holds zero, one or two strings. If the map's Set-Cookie value is itself
                // the session header, the same string is added twice; if neither is found, the
                // listener still gets an empty list.
                List<String> cookieList = new ArrayList<String>();
                if (cookieVal != null) {
                    cookieList.add(cookieVal);
                }
                if (sessionVal != null) {
                    cookieList.add(sessionVal);
                }
                if (cookieListener != null) {
                    cookieListener.responseWithCookies(cookieList);
                }
                // Hands back to StringRequest, which decodes the body using the charset named in
                // the headers; the resulting string is what onResponse receives.
                return super.parseNetworkResponse(response);
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

    // vanish account.
    public void vanishAccount(Map<String,String> params, HttpRequestListener requestListener, HttpCookieListener cookieListener) {
        // Like wxLogin, this request has no getHeaders override, so only Volley's default headers
        // are sent.
        String urlString = "https://api.example/rejo-api/app/user/vanishAccount";
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            JSONObject jsonObj = null;
                            // data is optional here too; when present it must be a JSON object and
                            // is passed on raw as the payload, otherwise the payload is null.
                            if (jsonObject.has("data")) {
                                jsonObj = jsonObject.getJSONObject("data");
                            }
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, jsonObj);
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ALog.d("onErrorResponse", "onErrorResponse");
                if (requestListener != null) {
                    requestListener.responseWithData(null);
                }
            }
        }){
            //output params.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The params map becomes the POST form body, as in the other POST calls.
                return params;
            }
        };
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

}
