/*
 * Callback that hands over the cookie strings of an HTTP response.
 */
package com.ixvenia.rejoapplication.Interfaces;

import java.util.List;

public interface HttpCookieListener {
    public void responseWithCookies(List<String>cookies);
}
