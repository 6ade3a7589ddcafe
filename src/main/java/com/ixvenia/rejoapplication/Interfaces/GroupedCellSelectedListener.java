/*
 * Callback reporting a selection in a grouped list by group and item position.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface GroupedCellSelectedListener {
    public void didSelectedWithGroupPosition(int groupPos, int itemPos);
}
