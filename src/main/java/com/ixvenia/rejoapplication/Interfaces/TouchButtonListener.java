/*
 * Callback forwarding the clicked View of a touch button.
 */
package com.ixvenia.rejoapplication.Interfaces;

import android.view.View;

public interface TouchButtonListener {
    public void touchButtonClick(View v);
}
