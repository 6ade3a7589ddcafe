/*
 * Callback for the three call events: reject, accept and cancel.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface CallingListener {
    public void rejectCallEvent();
    public void accecptCallEvent();
    public void cancelCallEvent();
}
