/*
 * Callback asked to show control input for a given RejoControlState, or to end control.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;

public interface ControlInputListener {
    public void showControlInputWithControlState(RejoControlState state);
    public void onEndControl();
}
