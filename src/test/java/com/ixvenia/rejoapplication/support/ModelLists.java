package com.ixvenia.rejoapplication.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.start.Screens;

/**
 * Test help for the model lists (MyModelsActivity, MyPumbModelsActivity): rows by model name, and
 * models stored as the app stores a recorded or downloaded one (its point file and its row).
 */
public final class ModelLists {

    private ModelLists() {
    }

    /** The row showing this model name on the pages the list screen has laid out, or null. */
    public static View row(Activity list, String modelName) {
        ViewPager pager = list.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView rows = pager.getChildAt(i).findViewById(R.id.recycle_view);
            for (int j = 0; rows != null && j < rows.getChildCount(); j++) {
                TextView name = rows.getChildAt(j).findViewById(R.id.model_name);
                if (name != null && name.getText().toString().equals(modelName)) {
                    return rows.getChildAt(j);
                }
            }
        }
        return null;
    }

    /**
     * The list screen the caller started for a result comes up; the user taps the page segment,
     * then the model's row; the result goes back to the caller.
     */
    public static void pick(Activity caller, int segmentId, String modelName) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Intent intent = started.intent;
        Activity list = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        list.findViewById(segmentId).performClick();
        standin.start.Screens.idle(300);
        View row = row(list, modelName);
        assertNotNull(modelName + " not listed", row);
        row.findViewById(R.id.cell_id).performClick();
        shadowOf(caller).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Stores a model in the model table (model_table.db or pump_model_table.db) with these points. */
    public static ModelInfo store(Context context, String table, String name, RejoEnum.ModelSourceType type,
                                  long createdTime, float... points) {
        ModelInfo info = new ModelInfo();
        info.name = name;
        info.modelId = name.toLowerCase() + "-" + createdTime;
        info.fileName = info.modelId + ".db";
        info.type = type;
        info.createdTime = createdTime;
        info.duration = points.length / 10;
        info.creatorName = "Android";
        info.musicIndex = 1;
        ModelDataHelper data = new ModelDataHelper(context, info.fileName);
        for (float point : points) {
            data.addIntensity(point);
        }
        data.save();
        new ModelDBHelper(context, table).insert(info);
        return info;
    }

    /** Whether the server's newest shared models, as Community lists them, hold one of this name. */
    public static boolean isShared(String name, Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("flag", "2");
        params.put("pageNum", 1);
        params.put("pageSize", 10);
        AtomicReference<List<ModelInfo>> shared = new AtomicReference<>();
        new ApiModel(context).getWaveList(params, response -> shared.set((List<ModelInfo>) response.data));
        assertTrue(Screens.waitFor(() -> shared.get() != null, 10000));
        for (ModelInfo model : shared.get()) {
            if (model.name.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
