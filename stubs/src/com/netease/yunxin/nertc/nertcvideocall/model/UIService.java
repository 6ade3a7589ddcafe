// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): the app's call
// screens, which the kit starts for an incoming invitation.
package com.netease.yunxin.nertc.nertcvideocall.model;

import android.app.Activity;

public interface UIService {
    Class<? extends Activity> getOneToOneAudioChat();

    Class<? extends Activity> getOneToOneVideoChat();
}
