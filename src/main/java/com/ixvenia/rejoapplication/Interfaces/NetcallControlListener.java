package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;

/**
 * Netcall events: switch to audio for a uid, control granted in either direction, and end.
 */
public interface NetcallControlListener {
    public void didSwitchToAudio(int uid);
    public void agreedControlByFriend(RejoControlState state);
    public void agreedControlToFriend(RejoControlState state);
    public void endControl();
}
