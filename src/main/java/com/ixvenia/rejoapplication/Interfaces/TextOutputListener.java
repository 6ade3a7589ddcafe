/*
 * Callback handing produced text over to its receiver.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface TextOutputListener {
    public void didOutputText(String text);
}
