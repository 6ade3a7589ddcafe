/*
 * Callback reporting a finished audio item by its path and duration.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface AudioFinishedListener {
    void didFinishedWithPath(String path, long duration);
}
