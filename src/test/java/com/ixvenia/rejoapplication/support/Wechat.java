package com.ixvenia.rejoapplication.support;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ixvenia.rejoapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test set-up: the WeChat app on the phone (a package of its name; the SDK's check of WeChat's own
 * signature still fails, as it would for any other build) and its answer to a payment, handed to the
 * app's wxapi.WXPayEntryActivity as the SDK hands it.
 */
public final class Wechat {

    private Wechat() {
    }

    public static void installed() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(new byte[]{0x30, 0x01, 0x02})};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's pay result (PayResp.ErrCode) called back into the app's pay entry screen. */
    public static void paymentEnds(int errCode) {
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }
}
