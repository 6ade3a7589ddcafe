/*
 * Passes two payment events from a web page to a listener: payOK and payPalFinished each call the
 * matching listener method when one is set. The string the page sends is not passed on.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebPayJavascriptInterface {

    private Context context;

    public interface WebPayJavascriptInterfaceListener {
        void payOK();
        void paypalFinishedEvent();
    }

    public WebPayJavascriptInterfaceListener interfaceListener;

    public WebPayJavascriptInterface(Context context) {
        super();

        this.context = context;
    }

    @JavascriptInterface
    public void payOK(String src) {

        if (interfaceListener != null) {
            interfaceListener.payOK();
        }
    }

    @JavascriptInterface
    public void payPalFinished(String info) {

        if (interfaceListener != null) {
            interfaceListener.paypalFinishedEvent();
        }

    }
}
