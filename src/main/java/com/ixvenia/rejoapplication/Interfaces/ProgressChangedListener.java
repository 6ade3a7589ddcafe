/*
 * Callback passing a float progress position to its receiver.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface ProgressChangedListener {
    public void updateProgress(float position);
}
