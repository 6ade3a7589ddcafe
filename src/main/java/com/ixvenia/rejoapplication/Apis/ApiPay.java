/*
 * Sends the wxPay request to the server's pay endpoint through ApiBase's queue, headers and
 * requestUrl, and passes the server's whole JSON reply to the listener. It follows the ApiModel
 * pattern: the request is tagged "req_tag", and a parse failure or Volley error reaches the
 * listener as null.
 */
package com.ixvenia.rejoapplication.Apis;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPay extends ApiBase{
    public ApiPay(Context context) {
        super(context);
    }


    /**
     * param is used twice: it goes into requestUrl to build the URL, and getParams returns it as
     * the POST form body.
     */
    public void wxPay(final Map<String, String> param, final HttpRequestListener requestListener){

        final Map<String, String> headers = getBaseHeaders();
        String url = requestUrl("https://api-server.example/rejo-api/app/pay/wxPay", param);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ALog.d("onResponse", response);
                        try {

                            JSONObject object = new JSONObject(response);

                            // The reply is wrapped with successCode and an empty msg, not null as
                            // elsewhere; the server's own code is left inside the object for the
                            // caller to check.
                            ResponseData responseData = new ResponseData(ResponseData.successCode, "", object);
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
                        // Error details are logged only as a fixed message; the listener receives
                        // null.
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
        // This shares the "req_tag" tag with ApiModel's requests, so cancelling by that tag also
        // cancels a pending payment request.
        stringRequest.setTag("req_tag");
        requestQueue.add(stringRequest);
    }

}
