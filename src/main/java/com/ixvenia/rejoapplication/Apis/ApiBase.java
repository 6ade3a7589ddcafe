package com.ixvenia.rejoapplication.Apis;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base for the API classes. It keeps the context used to build headers and a Volley queue shared
 * by all instances. Subclasses tag each request with REQ_TAG so that cancelAll can drop them.
 */
public class ApiBase {

    // A separate object per instance: the queue matches tags by identity, so cancelAll stays
    // limited to this instance's requests.
    protected final String REQ_TAG = new String("req_tag");
    protected final String BASE_URL = "https://service.example/rejo-api/app/";
    protected Context context;
    protected RequestQueue requestQueue;

    private static RequestQueue sharedQueue;

    /** The one Volley queue of the app's API classes, ApiMusic's too. */
    static synchronized RequestQueue getSharedQueue(Context context) {
        if (sharedQueue == null) {
            sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedQueue;
    }

    protected Uri buildURI(String api, Map<String, String> params) {
        Uri uri = Uri.parse(api);
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only a null value fails this check, so entries with a null value are left out of the
            // query string.
            if (entry.getValue() instanceof String) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    protected String requestUrl(String api, Map<String, String> params) {

        String urlString = buildURI(api, params).toString();
        //获取可变字符串
        StringBuilder strbulid = new StringBuilder(urlString);
        int index = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer || value instanceof Long) {
                if (index == 0) {
                    strbulid.append("?");
                } else {
                    strbulid.append("&");
                }
                strbulid.append(entry.getKey());
                strbulid.append("=");
                strbulid.append(value);
            }

            index++;
        }
        return strbulid.toString();
    }

    protected Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Charset", "UTF-8");
        headers.put("Accept", "application/json; text/plain;charset=utf-8");
        // The token header is added only when a stored user has a non-null token. Before login,
        // requests go out without it.
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(context);
        if (userInfo != null) {
            String token = userInfo.token;
            if (token != null) {
                headers.put("token", token);
            }
        }

        // 1 = Chinese, 2 = any other language
        int languageType = 1;
        Locale locale = LanguageHelper.getCurentLocal(context);
        if (!locale.getLanguage().toLowerCase().equals("zh")) {
            languageType = 2;
        }
        // Sent as the text "1" or "2".
        headers.put("language", languageType + "");
        return headers;
    }

    /**
     * All instances use one shared request queue. cancelAll only reaches requests added through
     * the same instance.
     */
    public ApiBase(Context context) {
        this.context = context;
        //创建volley请求队列
        requestQueue = getSharedQueue(context);
    }

    public void cancelAll() {
        requestQueue.cancelAll(REQ_TAG);
    }
}
