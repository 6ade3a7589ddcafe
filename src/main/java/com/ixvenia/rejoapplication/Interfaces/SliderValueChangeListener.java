/*
 * Callback passing slider progress plus whether it came from a touch.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface SliderValueChangeListener {
    public void updateProgress(float progress, boolean touched);
}
