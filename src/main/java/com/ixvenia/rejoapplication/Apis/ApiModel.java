/*
 * Wraps the server's user-model endpoints as Volley requests on the queue inherited from ApiBase.
 * Together they list shared models, download a model file or a shared model, add or remove a
 * collection mark, and add or share a model. Each method takes headers from getBaseHeaders, builds
 * a request that returns those headers, tags it "req_tag" and enqueues it; all but getWaveList
 * also return the caller's map from getParams. JSON replies become a ResponseData holding the
 * server's code and msg plus any parsed data, and byte replies become one holding successCode and
 * the raw bytes. Any JSON parse failure or Volley error reaches the listener as null, so listeners
 * must handle null.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields of its own; requestQueue, getBaseHeaders and requestUrl all come from ApiBase.
 */
public class ApiModel extends ApiBase{

    public ApiModel(Context context) {
        super(context);
    }

    /**
     * Posts the caller's parameters as a form body and turns the reply's data array into ModelInfo
     * objects.
     */
    public void getShareModleList(final Map<String, String> param, final HttpRequestListener requestListener){
        // Read once when the method is called; getHeaders below returns this same map each time
        // Volley asks for headers.
        final Map<String, String> headers = getBaseHeaders();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/rejo-api/app/userModel/shareModleList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            List<ModelInfo> models = new ArrayList<>();
                            JSONObject object = new JSONObject(response);
                            // getInt and getString throw JSONException when code or msg is
                            // missing, which sends control to the catch and the listener gets
                            // null.
                            int code = object.getInt("code");
                            String msg = object.getString("msg");
                            // data is optional: a reply such as {"code":1,"msg":"x"} yields
                            // ResponseData(1, "x", empty list), so callers always get a list to
                            // iterate, never null.
                            if (object.has("data")){
                                JSONArray array = object.getJSONArray("data");
                                int len = array.length();
                                for (int i = 0; i < len; i++){
                                    JSONObject modelObj = (JSONObject) array.get(i);
                                    models.add(new ModelInfo(modelObj));
                                }
                            }
                            ResponseData responseData = new ResponseData(code, msg, models);
                            // With a null listener the parsed result is simply dropped; the
                            // request still runs.
                            if (requestListener != null){
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A null here means the body arrived but was not the expected JSON;
                            // the error listener also sends null, so callers cannot tell the two
                            // apart.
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
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Volley form-encodes this map into the POST body when the request is sent.
                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };
        // The same string tag is used by every request in this file and in ApiPay, so a cancelAll
        // with "req_tag" on their queue stops all of them together.
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);
    }


    /**
     * Hits the same endpoint as getShareModleList, but the parameters go into the URL through
     * requestUrl and the request body is null. JsonObjectRequest parses the reply itself, so a
     * body that is not JSON reaches the error listener rather than the catch below.
     */
    public void getWaveList(Map param,final HttpRequestListener requestListener){
        String url = requestUrl("https://api-server.example/rejo-api/app/userModel/shareModleList", param);
        final Map<String, String> headers = getBaseHeaders();
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            List<ModelInfo> models = new ArrayList<>();
                            // Same rule as getShareModleList: missing code or msg throws and the
                            // listener gets null.
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            // Without data the listener still receives an empty list.
                            if (response.has("data")){
                                JSONArray array = response.getJSONArray("data");
                                int len = array.length();
                                for (int i = 0; i < len; i++){
                                    JSONObject modelObj = (JSONObject) array.get(i);
                                    models.add(new ModelInfo(modelObj));
                                }
                            }
                            ResponseData data = new ResponseData(code, msg, models);
                            if (requestListener != null){
                                requestListener.responseWithData(data);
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
                        // The error itself is not passed on; the listener only sees null.
                        ALog.d("onResponse", "error");
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                }){
            // There is no getParams override, so no form parameters are added; anything the server
            // needs must be in url.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };

        getRequest.setTag("req_tag");
        requestQueue.add(getRequest);

    }

    /**
     * Fetches a model file as raw bytes with GET and hands them to the listener, tagged with the
     * umid taken from param.
     */
    public void modelDownLoadModelFile(final Map<String, String> param, final HttpRequestListener requestListener){
        // Read before the request is built; if param has no umid the response tag is null.
        final String umid = param.get("umid");
        String url = requestUrl("https://api-server.example/rejo-api/app/userModel/downLoadModelFile", param);
        final Map<String, String> headers = getBaseHeaders();
        FileRequest fileRequest = new FileRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    // The bytes are not inspected: whatever body FileRequest delivers is reported
                    // with successCode and a null msg.
                    @Override
                    public void onResponse(byte[] response) {
                        // The model id is passed back so the caller can match the file to its model
                        ResponseData responseData = new ResponseData(ResponseData.successCode, null, response);
                        responseData.tag = umid;
                        if (requestListener != null){
                            requestListener.responseWithData(responseData);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ALog.d("onErrorResponse", "onErrorResponse");
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // put overwrites any earlier Content-type entry, so repeated getHeaders calls do
                // not pile up duplicates; unlike the other methods here, this one edits the header
                // map instead of only returning it.
                headers.put("Content-type", "application/octet-stream;charset=utf-8");
                return headers;
            }
        };

        fileRequest.setTag("req_tag");
        requestQueue.add(fileRequest);

    }


    /**
     * Requests a shared model by GET and reports only the server's code and msg; the ResponseData
     * carries no data.
     */
    public void downLoadShareModel(final Map<String, String> param, final HttpRequestListener requestListener){
        String url = requestUrl("https://api-server.example/rejo-api/app/userModel/downLoadShareModel", param);
        final Map<String, String> headers = getBaseHeaders();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);
                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            // data is null for this call, so callers read only code and msg.
                            ResponseData responseData = new ResponseData(code, msg, null);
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
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the caller's parameters to the markModel add endpoint and reports the server's code
     * and msg, with no data.
     */
    public void modelAddToCollection(final Map<String, String> param, final HttpRequestListener requestListener){
        final Map<String, String> headers = getBaseHeaders();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/rejo-api/app/markModel/add",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);
                            // A reply missing code or msg goes to the catch, and the listener gets
                            // null.
                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            ResponseData responseData = new ResponseData(code, msg, null);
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
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);


    }

    /**
     * Mirror of modelAddToCollection against the markModel remove endpoint; the parsing and error
     * handling are identical.
     */
    public void modelRemoveCollection(final Map<String, String> param, final HttpRequestListener requestListener){
        final Map<String, String> headers = getBaseHeaders();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/rejo-api/app/markModel/remove",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);
                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            // Only code and msg come back; the result carries no data.
                            ResponseData responseData = new ResponseData(code, msg, null);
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
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);


    }

    /**
     * Posts a new model through FileRequest and returns the raw reply bytes, tagged with the
     * modelName taken from param.
     */
    public void modelAdd(final Map<String, String> param, final HttpRequestListener requestListener){
        // Captured before sending so the listener can match the reply to the model it created; it
        // is null if param has no modelName.
        final String modelName = param.get("modelName");
        String url = requestUrl("https://api-server.example/rejo-api/app/userModel/add", param);
        final Map<String, String> headers = getBaseHeaders();
        FileRequest fileRequest = new FileRequest(Request.Method.POST, url,
                new Response.Listener<byte[]>() {
                    @Override

                    public void onResponse(byte[] response) {

                        // The reply bytes are passed on as is, with successCode and no msg; no
                        // server code is parsed from them.
                        ResponseData responseData = new ResponseData(ResponseData.successCode, null, response);
                        responseData.tag = modelName;
                        if (requestListener != null){
                            requestListener.responseWithData(responseData);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ALog.d("onErrorResponse", "onErrorResponse");
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };

        fileRequest.setTag("req_tag");
        requestQueue.add(fileRequest);

    }

    /**
     * Posts the caller's parameters to the shareModel endpoint and reports the server's code and
     * msg, with no data.
     */
    public void shareModel(final Map<String, String> param, final HttpRequestListener requestListener){
        final Map<String, String> headers = getBaseHeaders();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/rejo-api/app/userModel/shareModel",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);
                            int code = object.getInt("code");
                            String msg = object.getString("msg");

                            // As with the other status-only calls, data is null and a parse
                            // failure gives the listener null instead.
                            ResponseData responseData = new ResponseData(code, msg, null);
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
                        if (requestListener != null){
                            requestListener.responseWithData(null);
                        }
                    }
                })
        {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                return param;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return headers;
            }
        };
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);
    }


}
