/*
 * Video catalog entry parsed from a JSON object, with optional pump and vibrate wave strings.
 */
package com.ixvenia.rejoapplication.DataModels;

import org.json.JSONObject;

public class WebVideoInfo {

    public String videoFile;
    public int videoId;
    public String videoName;

    public int isFree;
    public double price;
    public String pumpWave = "";
    public String vibrateWave = "";
    public String videoImage;

    public WebVideoInfo(JSONObject jsonObject){

        try {
            this.videoFile = jsonObject.getString("videoFile");
            this.videoId = jsonObject.getInt("videoId");
            this.videoName = jsonObject.getString("videoName");
            // Absent wave keys keep their "" defaults instead of becoming null.
            if (jsonObject.has("pumpWave")) {
                this.pumpWave = jsonObject.getString("pumpWave");
            }
            if(jsonObject.has("vibrateWave")) {
                this.vibrateWave = jsonObject.getString("vibrateWave");
            }
            // The keys after the waves are still required. A missing videoImage, isFree or price
            // stops parsing and leaves the rest at their defaults.
            this.videoImage = jsonObject.getString("videoImage");
            this.isFree = jsonObject.getInt("isFree");
            this.price = jsonObject.getDouble("price");
        } catch (Exception e){

        }

    }
}
