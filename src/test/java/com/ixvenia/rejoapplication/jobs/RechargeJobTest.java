/*
 * Checks the recharge screen opened from the main screen's fourth tab. The test waits for the
 * price grid's six cells and for the balance, then reads each cell's visible text. The cell helper
 * joins the coin, money and bonus views with newlines and skips views that are not shown, so a
 * cell with no bonus yields two lines. The agreement text and the detail button are checked only
 * by the activity each one starts.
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
import com.ixvenia.rejoapplication.RechargeActivity;
import com.ixvenia.rejoapplication.RechargeDetailActivity;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.start.Screens;

/** The recharge screen shows the server's price grid and the coin balance. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {

    @Test
    public void showsPricesAndBalance() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_notification).performClick();
        Activity recharge = Screens.next();
        assertEquals(RechargeActivity.class, recharge.getClass());

        RecyclerView grid = recharge.findViewById(R.id.recycle_view);
        TextView amount = recharge.findViewById(R.id.amount_tv);
        // The grid and the balance load separately, so the wait covers both before either is read.
        assertTrue(Screens.waitFor(() -> grid.getAdapter().getItemCount() == 6 && amount.getVisibility() == View.VISIBLE, 5000));
        assertEquals("120", amount.getText().toString());
        // When loading ends, the loading bar is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, recharge.findViewById(R.id.loading_bar).getVisibility());
        // Cell 0 has no bonus line, so only coins and price appear.
        assertEquals("60 coins\n¥6", cell(grid, 0));
        assertEquals("315 coins\n¥30\nBonus 5%", cell(grid, 1));
        assertEquals("748 coins\n¥68\nBonus 10%", cell(grid, 2));
        assertEquals("3772 coins\n¥328\nBonus 15%", cell(grid, 5));

        recharge.findViewById(R.id.agreement_tv).performClick();
        Intent agreement = Shadows.shadowOf(recharge).getNextStartedActivity();
        assertEquals("https://app.example/api/common/recharge_agreement/index.html", agreement.getStringExtra("webUrl"));
        recharge.findViewById(R.id.detail_btn).performClick();
        assertEquals(RechargeDetailActivity.class.getName(),
                Shadows.shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
    }

    private static String cell(RecyclerView grid, int position) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.coin_tv, R.id.money_tv, R.id.more_tv}) {
            TextView view = Ui.row(grid, position).findViewById(id);
            // isShown is false when the view or any ancestor is not visible, so hidden bonus views
            // are left out.
            if (view.isShown()) {
                // A newline goes only between lines, never before the first.
                text.append(text.length() == 0 ? "" : "\n").append(view.getText());
            }
        }
        return text.toString();
    }
}
