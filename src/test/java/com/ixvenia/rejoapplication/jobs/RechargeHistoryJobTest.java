/*
 * Checks the recharge history list, reached from the recharge screen, for a newly registered
 * account. With no purchases the empty page shows. After two recorded purchases, pulling down
 * loads a first page, and swiping up loads the rest. Item counts include a footer row, so 11 means
 * ten records plus the footer and 13 means twelve plus the footer, which then reports that nothing
 * more is left.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.backend.WechatPayNotice;
import standin.start.Screens;

/** The recharge history: empty page, pull to refresh, pages of ten and load more. */
@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryJobTest {

    @Test
    public void pagesThroughTheRecharges() throws Exception {
        Screens.prepare();
        // A new account has no recharges, which is what makes the empty page appear.
        String userId = BackendServer.registerUser("collector", "collector@mail.example", "collect123");
        Session.signedIn("collector", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_notification).performClick();
        Activity recharge = Screens.next();
        recharge.findViewById(R.id.detail_btn).performClick();
        Activity history = Screens.next();
        RecyclerView list = history.findViewById(R.id.recycle_view);
        View empty = history.findViewById(R.id.empty_page);
        assertTrue(Screens.waitFor(() -> empty.getVisibility() == View.VISIBLE, 5000));

        WechatPayNotice.boughtBefore(userId, 1, 11);
        WechatPayNotice.boughtBefore(userId, 3, 1);
        View refresh = history.findViewById(R.id.swipeRefrensh);
        // Drags downward from y=50 by 60% of the view's height to trigger a refresh.
        Ui.drag(refresh, 50, 50 + refresh.getHeight() * 0.6f);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 11, 5000));
        // Once records load, the empty page is GONE, not merely hidden.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("+748", text(Ui.row(list, 0), R.id.record_coin_tv));
        assertEquals(history.getString(R.string.Recharge), text(Ui.row(list, 0), R.id.record_title_tv));
        assertEquals("+60", text(Ui.row(list, 1), R.id.record_coin_tv));

        // Swipes up at most three times, stopping as soon as more than the first page is loaded;
        // each try waits up to 2000 ms.
        for (int i = 0; i < 3 && list.getAdapter().getItemCount() == 11; i++) {
            Ui.drag(refresh, refresh.getHeight() * 0.9f, refresh.getHeight() * 0.1f);
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 13, 2000);
        }
        assertEquals(13, list.getAdapter().getItemCount());
        // Scrolls so the footer at position 12 is bound before it is read.
        list.scrollToPosition(12);
        View footer = Ui.row(list, 12);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(history.getString(R.string.loading_no_more), text(footer, R.id.loading_tv));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
