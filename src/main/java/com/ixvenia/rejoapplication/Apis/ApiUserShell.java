/*
 * Wraps the server's shell-balance, payment, video and coin-record endpoints as Volley string
 * requests on the inherited requestQueue, each reporting through
 * HttpRequestListener.responseWithData. Every method attaches the base headers and queues one
 * request; the first two hand params only to getParams, while the four video and record calls also
 * build the address from params with requestUrl and send GET. A parsed reply becomes ResponseData
 * with code and msg plus a payload that depends on the method: a list of RechargeInfo, nothing,
 * the whole reply object, or a page of RechargeRecordInfo with its total. Network errors and JSON
 * failures both deliver null.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.RechargeInfo;
import com.ixvenia.rejoapplication.DataModels.RechargeRecordInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUserShell extends ApiBase {

    /**
     * Hands the context to ApiBase; requestQueue, getBaseHeaders and requestUrl are inherited from
     * it.
     */
    public ApiUserShell(Context context) {
        super(context);
    }

    // get shell price list.
    public void getShellPriceList(Map<String,String> params, HttpRequestListener requestListener) {
        // Captured when the request is built; getHeaders below returns this same map on each call.
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/userShell/getShellPriceList";
        // Shares the single tag used by every request here and in ApiUser, so cancelling by tag
        // cancels all of them together.
        String reqTag = "req_tag";
        // A GET request, for which Volley writes no body, so the getParams override does not add a
        // body here.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            // code, msg and data must all be present; a missing key, or a body
                            // that isn't a JSON object, throws and ends in the null callback.
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // data must be an array of objects. For example, three price entries
                            // give a list of three RechargeInfo objects in server order, and an
                            // empty array gives an empty list, not null.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            List<RechargeInfo> residueList = new ArrayList<RechargeInfo>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                if (jsonObj != null) {
                                    RechargeInfo residueInfo = new RechargeInfo(jsonObj);
                                    residueList.add(residueInfo);
                                }
                            }
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, residueList);
                            // The listener is optional; without one the parsed list is simply
                            // dropped.
                            if (requestListener != null) {
                                requestListener.responseWithData(responseData);
                            }
                        } catch (JSONException e) {
                            // A malformed reply and a network failure both reach the caller as
                            // null, with no detail of which happened.
                            e.printStackTrace();
                            if (requestListener != null) {
                                requestListener.responseWithData(null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a fixed message is logged; the VolleyError is discarded.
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

    // query pay result.
    public void getPayResult(Map<String,String> params, HttpRequestListener requestListener) {
        Map<String,String> headers = getBaseHeaders();
        String urlString = "https://api.example/rejo-api/app/userShell/getPayResult";
        String reqTag = "req_tag";
        // POST, so Volley form-encodes params into the body; a null or empty map means no body is
        // written.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            // Only code and msg are read; the payload is null, so the caller
                            // learns the pay result from code and msg alone.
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

    // check video.
    public void checkVideo(Map<String,String> params, HttpRequestListener requestListener) {
        String restUrl = "https://api.example/rejo-api/app/userShell/checkVideo";
        // requestUrl from ApiBase combines restUrl with params into the address the GET is sent
        // to; since Volley writes no body for GET, the parameters reach the server only through
        // reqUrl.
        String reqUrl = requestUrl(restUrl, params);
        // Headers are fetched after the address is built; they are not taken into account by
        // requestUrl.
        Map<String,String> headers = getBaseHeaders();
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, jsonObject);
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
                // Returned as for POST requests, but for this GET it is not written as a body; the
                // parameters already went into reqUrl.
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

    // give up buy an video.
    public void giveupBuyVideo(Map<String,String> params, HttpRequestListener requestListener) {
        String restUrl = "https://api.example/rejo-api/app/userShell/notBuyVideo";
        // Same pattern as checkVideo: params are folded into the address by requestUrl and the
        // request is a GET.
        String reqUrl = requestUrl(restUrl, params);
        Map<String,String> headers = getBaseHeaders();
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, jsonObject);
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

    // play a video.
    public void playVideo(Map<String,String> params, HttpRequestListener requestListener) {
        String restUrl = "https://api.example/rejo-api/app/userShell/playVideo";
        // Same GET-with-address pattern as checkVideo; the params map decides the address sent.
        String reqUrl = requestUrl(restUrl, params);
        Map<String,String> headers = getBaseHeaders();
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int resCode = jsonObject.getInt("code");
                            String resMsg = jsonObject.getString("msg");
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, jsonObject);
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

    // get coin record page list.
    public void getCoinRecord(Map<String,String> params, HttpRequestListener requestListener) {
        String restUrl = "https://api.example/rejo-api/app/userShell/getCoinRecord";
        // Paging values in params reach the server only through the address built here.
        String reqUrl = requestUrl(restUrl, params);
        Map<String,String> headers = getBaseHeaders();
        String reqTag = "req_tag";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, reqUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This endpoint uses a paged shape, with total and rows at the top
                            // level instead of data; code, total, msg and rows must all be present
                            // or the whole reply becomes null.
                            int resCode = jsonObject.getInt("code");
                            int resTotal = jsonObject.getInt("total");
                            String resMsg = jsonObject.getString("msg");
                            // rows holds only the current page. For example, with total 35 and a
                            // page of 10, recordList gets 10 RechargeRecordInfo entries while
                            // total stays 35, which tells the caller more pages remain.
                            JSONArray jsonArray = jsonObject.getJSONArray("rows");
                            List<RechargeRecordInfo> recordList = new ArrayList<RechargeRecordInfo>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                                if (jsonObj != null) {
                                    RechargeRecordInfo recordInfo = new RechargeRecordInfo(jsonObj);
                                    recordList.add(recordInfo);
                                }
                            }
                            // model get result, return data via listener.
                            ResponseData responseData = new ResponseData(resCode, resMsg, recordList);
                            // total is set after construction because the constructor takes only
                            // code, msg and the list; callers read it from responseData.total.
                            responseData.total = resTotal;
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
                // As with the other GET calls here, this map is not sent as a body; the parameters
                // already travel in reqUrl.
                return params;
            }

            //output headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        // Tagged with the same shared tag as every other request, then queued; the method returns
        // before the page arrives.
        stringRequest.setTag(reqTag);
        requestQueue.add(stringRequest);
    }

}
