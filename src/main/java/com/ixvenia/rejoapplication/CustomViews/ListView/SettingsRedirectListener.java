package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;

import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Tools.CommonUtil;

// Opens the app's own settings page when the dialog's cancel button is pressed
class SettingsRedirectListener implements AlertDialog.AlertDialogListener {
    final Context context;
    final LocalMusicList outer;

    SettingsRedirectListener(LocalMusicList list, Context context) {
        this.outer = list;
        this.context = context;
    }

    /**
     * Only cancel acts; confirm just lets the dialog close.
     */
    @Override
    public void cancelBtnClicked() {
        CommonUtil.toSelfSetting(this.context);
    }

    @Override
    public void confirmBtnClicked() {

    }
}
