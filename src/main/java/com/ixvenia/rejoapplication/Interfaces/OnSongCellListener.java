/*
 * Callback for a song list: select by index, search online, or remove an object.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface OnSongCellListener {
    public void didSelectedAtIndex(int position);
    public void searchOnlineSong();
    public void didRemoveObject(Object song);
}
