// Stand-in for the NERTC SDK (com.netease.lava.nertc.sdk): the media engine. There is no camera or
// network here; it keeps the local video config that calls use.
package com.netease.lava.nertc.sdk;

import com.netease.lava.nertc.sdk.video.NERtcVideoConfig;

public class NERtc {
    private static final NERtc instance = new NERtc();
    private NERtcVideoConfig localVideoConfig = new NERtcVideoConfig();

    public static NERtc getInstance() {
        return instance;
    }

    /** Returns 0 (done). */
    public int setLocalVideoConfig(NERtcVideoConfig config) {
        localVideoConfig = config;
        return 0;
    }

    public NERtcVideoConfig getLocalVideoConfig() {
        return localVideoConfig;
    }
}
