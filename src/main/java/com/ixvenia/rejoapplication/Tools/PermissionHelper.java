/*
 * Asks for microphone and then storage permissions in sequence and reports one combined result
 * through the listener. requestRecordPermission requests RECORD_AUDIO if needed. A grant, whether
 * already present or delivered to arrowWithRequestCode, moves on to requestSDCardPermission. The
 * listener gets true only after storage is also granted, and false as soon as either request is
 * denied. The context must be a RejoBaseActivity, because requests are made through it.
 */
package com.ixvenia.rejoapplication.Tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixvenia.rejoapplication.RejoBaseActivity;

public class PermissionHelper {

    public interface PermissionHelperListener {
        void checkRecordAudioPermissionWithRes(boolean result);
    }

    /**
     * Request codes that the activity's permission result must pass back to arrowWithRequestCode
     * to continue the chain.
     */
    public static final int kPermission_Record = 1001;
    public static final int kPermission_SDCard = 1002;

    private Context context;
    public PermissionHelperListener listener;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    private RejoBaseActivity getBaseActivity() {
        return (RejoBaseActivity) context;
    }

    public boolean checkRecordPermission() {
        // True only when both RECORD_AUDIO and READ_EXTERNAL_STORAGE are granted.
        boolean result = (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
        return result;
    }

    public void requestRecordPermission() {
        boolean hasRecordPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED);
        if (hasRecordPermission) {
            this.requestSDCardPermission();
        } else {
            // request for permission
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this.getBaseActivity(), permissions, kPermission_Record);
        }
    }

    public void requestSDCardPermission() {
        boolean hasSDCardPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
        if (hasSDCardPermission) {
            if (listener != null) {
                listener.checkRecordAudioPermissionWithRes(true);
            }
        } else {
            // Requests read and write storage together, although only the read permission is
            // checked before asking.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this.getBaseActivity(), permissions, kPermission_SDCard);
        }
    }

    /**
     * Takes the request code and a single grant result: a record grant continues to the storage
     * step, a storage grant reports true, a denial of either reports false, and any other code is
     * ignored.
     */
    public void arrowWithRequestCode(int permission, int grantResult) {
        if (permission == kPermission_Record) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                this.requestSDCardPermission();
            } else {
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(false);
                }
            }
        }
        if (permission == kPermission_SDCard) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(true);
                }
            } else {
                if (listener != null) {
                    listener.checkRecordAudioPermissionWithRes(false);
                }
            }
        }
    }
}
