/*
 * Callback reporting which menu entry was clicked, by its index.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface MenuSelectedListener {
    public void menuClickAtIndex(int index);
}
