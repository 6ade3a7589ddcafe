/*
 * Callback reporting which list position a user selected, by index.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface CellSelectedListener {
    public void didSelectedAtIndex(int position);
}
