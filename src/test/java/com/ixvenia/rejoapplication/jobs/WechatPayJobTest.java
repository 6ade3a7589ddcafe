/*
 * Walks a coin purchase on the recharge screen reached from the main screen's fourth tab, against
 * BackendServer, whose account 10001 starts at 120 coins. Each purchase goes through buy, which
 * opens the PayActionSheet for one grid cell and taps its WeChat Pay entry. The backend's last pay
 * order id shows whether a new order reached it. WeChat's answer is played with
 * Wechat.paymentEnds: first a cancel, then a success on an order kept unpaid for three seconds and
 * then marked paid. Last, a double tap while the sheet slides out must place a single order. The
 * fields hold the screen and its views for buy and for the polling lambdas.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PayActionSheet;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.ixvenia.rejoapplication.support.Wechat;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.BackendServer;
import standin.backend.WechatPayNotice;
import standin.start.Screens;

/**
 * Buying coins with WeChat Pay: no WeChat app gives its toast; the pay callback through
 * wxapi.WXPayEntryActivity polls getPayResult (unpaid: the balance stays, the polling goes on) or
 * shows "cancel".
 */
@RunWith(RobolectricTestRunner.class)
public class WechatPayJobTest {

    /**
     * Set once the recharge screen opens; read by buy and by the waitFor conditions.
     */
    private Activity recharge;
    private RecyclerView grid;
    private TextView amount;

    @Test
    public void paysThroughWechatAndWaitsForTheServer() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_notification).performClick();
        recharge = Screens.next();
        grid = recharge.findViewById(R.id.recycle_view);
        amount = recharge.findViewById(R.id.amount_tv);
        // Both the six-cell grid and the 120 balance come from the server, so they are polled
        // before any tap.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getItemCount() == 6 && "120".contentEquals(amount.getText()), 5000));

        buy(0);
        // Before Wechat.installed, a tap ends in the not-installed toast and the balance stays
        // shown and unchanged.
        assertTrue(Screens.waitFor(() -> recharge.getString(R.string.Uninstall_wechat).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(amount.isShown());
        assertEquals("120", amount.getText().toString());

        Wechat.installed();

        // Compared with the id after the tap, a change proves a new order reached the server.
        String before = BackendServer.lastPayOrderId("10001");
        buy(1);
        assertTrue(Screens.waitFor(() -> !before.equals(BackendServer.lastPayOrderId("10001")), 5000));
        Screens.idle(500);
        Wechat.paymentEnds(PayResp.ErrCode.ERR_USER_CANCEL);
        assertTrue(Screens.waitFor(() -> recharge.getString(R.string.Weixin_pay_cancel).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals("120", amount.getText().toString());

        String cancelled = BackendServer.lastPayOrderId("10001");
        buy(2);
        assertTrue(Screens.waitFor(() -> !cancelled.equals(BackendServer.lastPayOrderId("10001")), 5000));
        Screens.idle(500);
        String order = BackendServer.lastPayOrderId("10001");
        Wechat.paymentEnds(PayResp.ErrCode.ERR_OK);
        // three seconds of the app polling an order the server still has unpaid
        Screens.waitFor(() -> false, 3000);
        // While the order is unpaid the app keeps its loading bar up, and neither the shown
        // balance nor the server's changes.
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.loading_bar).getVisibility());
        assertEquals("120", amount.getText().toString());
        assertEquals(120, BackendServer.coins("10001"));

        assertTrue(WechatPayNotice.paid(order));
        // Once the order is paid, the app's polling must show 868, which is 748 more than the 120
        // it started with.
        assertTrue(Screens.waitFor(() -> "868".contentEquals(amount.getText()) && amount.isShown(), 5000));

        // a second tap on WeChat Pay while the sheet slides out (frames paced as on a phone)
        ShadowChoreographer.setPaused(true);
        // With paused frames every 16 ms, animations advance only as the looper clock moves, at a
        // phone-like pace.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Ui.row(grid, 1).performClick();
        Screens.idle(400);
        View wechatPay = Ui.find((ViewGroup) recharge.getWindow().getDecorView(), PayActionSheet.class).findViewWithTag("0");
        Ui.tap(wechatPay);
        Screens.idle(100);
        // A hundred milliseconds after the first tap the button is still on screen, so the second
        // tap lands while the sheet is leaving.
        assertTrue(wechatPay.isShown());
        Ui.tap(wechatPay);
        assertTrue(Screens.waitFor(() -> !wechatPay.isAttachedToWindow(), 2000));
        // the sheet is gone and its order sent: the server takes it while the app's clock stands still
        long end = System.currentTimeMillis() + 5000;
        // Real-time sleep without idling the looper, capped at five seconds, until the id differs
        // from the paid order.
        while (order.equals(BackendServer.lastPayOrderId("10001")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String placed = BackendServer.lastPayOrderId("10001");
        assertTrue(!order.equals(placed));
        // one order only
        Screens.waitFor(() -> false, 1000);
        // One more second with the same id shows the second tap placed no extra order.
        assertEquals(placed, BackendServer.lastPayOrderId("10001"));
    }

    private void buy(int cell) {
        // Opens the sheet for this cell. The entry tagged "0" is WeChat Pay, and its label must be
        // visible before the tap. The 1000 ms idle gives the order request time to go out.
        Ui.row(grid, cell).performClick();
        Screens.idle(100);
        PayActionSheet sheet = Ui.find((ViewGroup) recharge.getWindow().getDecorView(), PayActionSheet.class);
        assertNotNull(sheet);
        View wechatPay = sheet.findViewWithTag("0");
        assertTrue(Screens.visibleText(recharge).contains(recharge.getString(R.string.Wechat_pay)));
        Ui.tap(wechatPay);
        Screens.idle(1000);
    }
}
