/*
 * Signs in, opens RechargeActivity and waits for six recharge options and a balance of 120. It
 * then buys twice through the pay sheet. First WeChat reports ERR_COMM after an order exists, and
 * the Weixin_pay_failed toast must show while the balance still reads 120. Then the backend is
 * stopped, and the second purchase must end in the Network_time_out toast with the balance still
 * visible.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.CommonViews.PayActionSheet;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.ixvenia.rejoapplication.support.Wechat;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    /**
     * Held in a field so buy() can search this activity's window for the pay sheet.
     */
    private RechargeActivity recharge;

    /** A payment WeChat reports failed, or an order the server never answers, leaves the balance readable. */
    @Test
    public void failedPaymentsShowTheirToastAndTheBalanceAgain() {
        Screens.prepare();
        Session.signedIn("rejo", true);
        recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        RecyclerView grid = recharge.findViewById(R.id.recycle_view);
        TextView amount = recharge.findViewById(R.id.amount_tv);
        // Waits up to 5 s for the options and the balance to load.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getItemCount() == 6 && "120".contentEquals(amount.getText()), 5000));
        Wechat.installed();

        buy(grid, 0);
        // Ends the payment only once the backend holds an order, so the failure comes from WeChat
        // and not from a missing order.
        assertTrue(Screens.waitFor(() -> BackendServer.lastPayOrderId("10001") != null, 5000));
        Screens.idle(300);
        Wechat.paymentEnds(PayResp.ErrCode.ERR_COMM);
        Screens.idle(100);
        assertEquals(recharge.getString(R.string.Weixin_pay_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(amount.isShown());
        assertEquals("120", amount.getText().toString());

        BackendServer.stop();
        buy(grid, 1);
        // With the backend stopped the order request gets no answer; allows up to 10 s for the
        // timeout toast.
        assertTrue(Screens.waitFor(() -> recharge.getString(R.string.Network_time_out).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(amount.isShown());
        assertEquals("120", amount.getText().toString());
    }

    private void buy(RecyclerView grid, int cell) {
        Ui.row(grid, cell).performClick();
        Screens.idle(100);
        // Taps a grid cell, then the sheet's option tagged "0"; the 1000 ms idle lets the order
        // request go out.
        Ui.tap(Ui.find((ViewGroup) recharge.getWindow().getDecorView(), PayActionSheet.class).findViewWithTag("0"));
        Screens.idle(1000);
    }

}
