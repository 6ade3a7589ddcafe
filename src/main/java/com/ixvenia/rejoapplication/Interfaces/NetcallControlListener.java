package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;

/**
 * Netcall events: switch to audio (with the request's result code), control granted in either
 * direction, and end.
 */
public interface NetcallControlListener {
    public void didSwitchToAudio(int code);
    public void agreedControlByFriend(RejoControlState state);
    public void agreedControlToFriend(RejoControlState state);
    public void endControl();
}
