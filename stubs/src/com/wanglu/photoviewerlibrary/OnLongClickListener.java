// Stand-in for the unserved PhotoViewer library's long-press callback
// (com.wanglu.photoviewerlibrary.OnLongClickListener): called with the image view pressed.
package com.wanglu.photoviewerlibrary;

import android.view.View;

public interface OnLongClickListener {
    void onLongClick(View view);
}
