/*
 * Checks WeChat sign-in from the login screen. The WeChat button is first tapped with no WeChat
 * package, then with one registered in the shadow package manager. After that the SDK's replies
 * are played by building WXEntryActivity and calling onResp on it directly. A cancel, a code the
 * backend never issued and a code it did issue are sent in that order, and only the last must sign
 * the user in and start SplashActivity.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** WeChat login: "not installed" toast without WeChat; the SDK's answer to WXEntryActivity logs in through wxLogin. */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginJobTest {

    /** What the SDK does once WeChat answered: starts the app's entry activity and hands it the response. */
    private static void wechatAnswers(int errCode, String code) {
        // The reply is built by hand with the given error code and auth code and a fixed state.
        // After handling it, the entry screen must finish whatever the outcome.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "app_wechat";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void wechatAnswerLogsIn() throws Exception {
        Activity login = Paths.login();

        login.findViewById(R.id.wechat_btn).performClick();
        // With no package named com.tencent.mm installed, the tap only shows the not-installed
        // toast.
        assertEquals(login.getString(R.string.Uninstall_wechat), ShadowToast.getTextOfLatestToast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        // A package record under WeChat's package name, with application info and one signature,
        // is registered so the app's installed check can pass.
        wechat.signatures = new Signature[]{new Signature("00")};
        shadowOf(login.getPackageManager()).installPackage(wechat);
        // Toasts are cleared so the count shows that the second tap raised none.
        ShadowToast.reset();
        login.findViewById(R.id.wechat_btn).performClick();
        assertEquals(0, ShadowToast.shownToastCount());

        // the user refuses in WeChat: nothing happens; a code the server never issued: its message
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        Screens.idle(100);
        assertEquals(0, ShadowToast.shownToastCount());
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "not-issued");
        // The refused code goes through the network, so the toast is polled for up to ten seconds
        // and the account must stay signed out.
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals("WeChat authorization failed", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountManager.getInstance().isUserLogin(login));
        // The backend now knows this code for the open id and user name, so exchanging it must
        // succeed.
        String code = BackendServer.issueWechatCode("wx-open-1", "wxfriend");
        wechatAnswers(BaseResp.ErrCode.ERR_OK, code);
        // Peeking leaves the intent queued for the next line to take and check.
        assertTrue(Screens.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 10000));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login.getApplication()).getNextStartedActivity().getComponent().getClassName());
        UserInfo user = AccountManager.getInstance().getUserInfo(login);
        assertEquals("wxfriend", user.userName);
        assertEquals(BackendServer.userIdOf("wxfriend"), user.userId);
    }
}
