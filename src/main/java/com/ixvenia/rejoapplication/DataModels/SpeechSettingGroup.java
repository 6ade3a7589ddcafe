/*
 * Group of speech words built from a JSON object. getItemsJsonString writes the item list back out
 * as a JSON array.
 */
package com.ixvenia.rejoapplication.DataModels;

import android.content.Context;

import com.ixvenia.rejoapplication.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeechSettingGroup implements Serializable {

    public int id;
    public String title;
    public List<SpeechItem> items;
    public boolean canEdit;

    public SpeechSettingGroup(Context context, JSONObject jsonObject) {
        try {
            // The title key comes from the Local_name string resource, so each app language reads
            // its own title field from the same object.
            String localNameString = context.getString(R.string.Local_name);
            int idRes = jsonObject.getInt("id");
            String title = jsonObject.getString(localNameString);
            // Fields are assigned only after id, title and canEdit all parse. items is assigned
            // only after every entry parses, so one bad entry leaves it null.
            boolean canEdit = jsonObject.getBoolean("canEdit");
            this.id = idRes;
            this.title = title;
            this.canEdit = canEdit;

            JSONArray jsonArray = jsonObject.getJSONArray("items");
            List<SpeechItem> itemList = new ArrayList<>();
            for (int index = 0; index < jsonArray.length(); ++index) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(index);
                SpeechItem item = new SpeechItem();
                // Input items use the key "isOffical", while getItemsJsonString writes
                // "isOfficial".
                item.isOfficial = jsonObject1.getBoolean("isOffical");
                item.word = jsonObject1.getString("word");
                item.type = jsonObject1.getInt("type");
                itemList.add(item);
            }
            this.items = itemList;

        } catch (Exception e) {

        }
    }

    public String getItemsJsonString(){
        try {
            JSONArray jsonArray = new JSONArray();
            // A null items list throws inside the try, so the method returns null rather than
            // "[]". An empty list gives "[]".
            for(int index = 0; index < this.items.size(); ++ index){
                SpeechItem speechItem = this.items.get(index);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isOfficial",speechItem.isOfficial);
                jsonObject.put("word",speechItem.word);
                jsonObject.put("type",speechItem.type);
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        } catch (Exception e) {
            return null;
        }

    }

}
