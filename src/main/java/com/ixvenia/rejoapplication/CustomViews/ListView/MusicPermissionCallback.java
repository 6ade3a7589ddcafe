/*
 * PermissionUtils callback that ties a permission request back to a LocalMusicList; the granted
 * path reruns the list's initData, and the denied path writes to PermissionRecord using the stored
 * context.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.Manifest;
import android.content.Context;

import com.blankj.utilcode.util.PermissionUtils;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;

import java.util.List;

// Reloads the local music list once both requested permissions are granted; records a denial otherwise
class MusicPermissionCallback implements PermissionUtils.FullCallback {
    final Context context;
    final LocalMusicList outer;

    MusicPermissionCallback(LocalMusicList list, Context context) {
        this.outer = list;
        this.context = context;
    }

    @Override
    public void onGranted(List<String> granted) {
        // Reloads only when exactly two permissions come back granted; one of two granted does
        // nothing.
        if (granted.size() == 2) {
            outer.initData();
        }
    }

    @Override
    public void onDenied(List<String> deniedForever, List<String> denied) {
        // READ_EXTERNAL_STORAGE is recorded whichever permissions were denied, permanently or not.
        PermissionRecord.add(this.context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
