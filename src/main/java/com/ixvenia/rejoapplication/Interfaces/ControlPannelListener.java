/*
 * Callback for a control panel: new intensity values and a close request.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface ControlPannelListener {
    public void updateIntensity(float value);
    public void closeControlPannel();
}
