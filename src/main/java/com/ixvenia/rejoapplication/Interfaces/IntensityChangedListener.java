/*
 * Callback for intensity changes as a float, plus a stop command.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface IntensityChangedListener {
    public void updateIntensity(float value);
    public void stopCommand();
}
