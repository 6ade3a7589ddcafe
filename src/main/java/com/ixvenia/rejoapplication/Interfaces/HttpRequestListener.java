/*
 * Callback receiving the ResponseData that an HTTP request produced.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.Apis.ResponseData;

public interface HttpRequestListener {
    public void responseWithData(ResponseData data);
}
