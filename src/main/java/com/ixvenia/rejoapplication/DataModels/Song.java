/*
 * Song metadata, either filled directly or read from a JSON object that has album and artists
 * entries.
 */
package com.ixvenia.rejoapplication.DataModels;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable {
    public String name;//歌名
    public long id;
    public long albumId;//专辑
    public String albumName;
    public String singer;
    public long size;
    public int duration;//歌曲时长
    public String path; //路径
    public boolean checked;
    public int localThumbIndex;


    public Song(){

    }
    /**
     * Unlike the other models, this constructor throws JSONException for missing keys instead of
     * swallowing it. albumId, size and path are not read.
     */
    public Song(JSONObject jsonObject) throws JSONException {
        this.duration = jsonObject.getInt("duration");
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");

        JSONObject albumObject = jsonObject.getJSONObject("album");
        this.albumName = albumObject.getString("name");

        JSONArray artistsArray = jsonObject.getJSONArray("artists");
        // Only the first artist's name is kept, and an empty array leaves singer null.
        if(artistsArray.length() > 0){
            JSONObject singObject = (JSONObject)artistsArray.get(0);
            this.singer = singObject.getString("name");
        }


    }

}
