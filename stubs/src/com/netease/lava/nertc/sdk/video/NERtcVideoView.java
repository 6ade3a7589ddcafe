// Stand-in for the NERTC SDK (com.netease.lava.nertc.sdk.video): the view a video stream renders into.
// There is no video here: it shows nothing and remembers which account's stream it was given.
package com.netease.lava.nertc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NERtcVideoView extends View {
    private String streamAccount;

    public NERtcVideoView(Context context) {
        super(context);
    }

    public NERtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The account whose stream is bound here, null when none. */
    public String getStreamAccount() {
        return streamAccount;
    }

    public void setStreamAccount(String account) {
        streamAccount = account;
    }

    public void release() {
        streamAccount = null;
    }
}
