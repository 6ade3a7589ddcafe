// Stand-in for the NERTC SDK (com.netease.lava.nertc.sdk): engine options passed in VideoCallOptions.
package com.netease.lava.nertc.sdk;

public class NERtcOption {
}
