/*
 * Built from a JSON object that holds an id, an image width and height, and an items array whose
 * entries each become a HotItem.
 */
package com.ixvenia.rejoapplication.DataModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotItemGroup {

    public double imgWidth;
    public double imgHeight;
    public List<HotItem> hotItems;
    public String id;

    public HotItemGroup(JSONObject jsonObject){
        // Failures are swallowed. id and the image size are set together only after all three
        // parse. hotItems is set only after every entry parses, so one bad entry leaves it null
        // while the size fields are kept.
        try {
            String id = jsonObject.getString("id");
            double imgWidth = jsonObject.getDouble("imgWidth");
            double imgHeight = jsonObject.getDouble("imgHeight");
            this.id = id;
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            List<HotItem> hotItems1 = new ArrayList<>();
            for(int index = 0; index < jsonArray.length(); ++ index){
                JSONObject jsonObject1 = jsonArray.getJSONObject(index);
                HotItem item = new HotItem();
                item.percentTX = jsonObject1.getDouble("percentTX");
                item.percentTY = jsonObject1.getDouble("percentTY");
                item.percentBX = jsonObject1.getDouble("percentBX");
                item.percentBY = jsonObject1.getDouble("percentBY");
                item.duration =  jsonObject1.getInt("duration");
                hotItems1.add(item);
            }
            this.hotItems = hotItems1;

        } catch (Exception e){

        }


    }
}
