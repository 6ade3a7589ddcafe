/*
 * Loads the hot-area groups once from the class-loader resource assets/hot_areas.json, caches the
 * list and finds groups by id. The singleton uses double-checked locking. If reading or parsing
 * fails, getItems returns null and leaves the cache unset, so the next call tries the load again.
 */
package com.ixvenia.rejoapplication.Manager;

import android.content.Context;

import com.ixvenia.rejoapplication.DataModels.HotItemGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotAreaManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile HotAreaManager singleton = null;
    private List<HotItemGroup> hotItemGroups;

    public static HotAreaManager getInstance() {
        if (singleton == null) {
            synchronized (HotAreaManager.class) {
                if (singleton == null) {
                    singleton = new HotAreaManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Lines are joined without newlines, which JSON treats as ordinary whitespace between tokens.
     */
    private List<HotItemGroup> getItems(Context context) {
        if (hotItemGroups != null) {
            return hotItemGroups;
        }
        String jsonStr = "";
        try
        {
            ClassLoader ll = context.getClassLoader();
            InputStream is = ll.getResourceAsStream("assets/hot_areas.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = in.readLine()) != null)
                sb.append(line);
            is.close();
            in.close();
            jsonStr = sb.toString();

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Expects a top-level object with an items array, and each element goes to the
                // HotItemGroup constructor; the cache is set only after every element has parsed.
                JSONArray array = jsonObject.getJSONArray("items");
                List<HotItemGroup> temp = new ArrayList<HotItemGroup>();
                for (int i = 0 ; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HotItemGroup item = new HotItemGroup(obj);
                    temp.add(item);
                }
                hotItemGroups = temp;
                return  temp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans in order and returns the first group whose id equals itemId, or null when none
     * matches.
     */
    public HotItemGroup getHotItemById(Context context, String itemId) {
        List<HotItemGroup> hotItemGroups = getItems(context);
        for (int i = 0 ; i < hotItemGroups.size(); i++) {
            HotItemGroup item = hotItemGroups.get(i);
            if (item.id.equals(itemId)) {
               return  item;
            }
        }
        return null;
    }
}
