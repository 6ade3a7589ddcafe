/*
 * Serializable holder of a dialog's texts, tag and extra, passed to RejoDialogActivity in its
 * launch intent.
 */
package com.ixvenia.rejoapplication.Dialog;

import java.io.Serializable;

public class RejoDialogConfig implements Serializable {
    public String tag;
    public String extra;
    public String title;
    public String message;
    public String confirmTitle;
    public String cancelTitle;
}
