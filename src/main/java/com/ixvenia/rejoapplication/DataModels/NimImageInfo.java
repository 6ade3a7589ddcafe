/*
 * Image attachment details parsed from a JSON string or object by the same rules. getImageUrl
 * prefers the local path over the remote url.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;

import org.json.JSONObject;

public class NimImageInfo {

    public String url;
    public String path;
    public String imageId;
    public String md5;
    public int w;
    public int h;

    public MsgDirectionEnum directionEnum;

    public NimImageInfo(){

    }

    public NimImageInfo(String jsonString){
        try {
            // Every key is optional. isNull is true for an absent key or a JSON null, and such
            // fields keep null or 0. A non-numeric w or h throws and stops the parsing of any keys
            // after it.
            JSONObject jsonObject = new JSONObject(jsonString);
            if(!jsonObject.isNull("url")) {
                this.url = jsonObject.getString("url");
            }
            if(!jsonObject.isNull("path")) {
                this.path = jsonObject.getString("path");
            }
            if(!jsonObject.isNull("md5")) {
                this.md5 = jsonObject.getString("md5");
            }
            if(!jsonObject.isNull("w")) {
                this.w = jsonObject.getInt("w");
            }
            if(!jsonObject.isNull("h")) {
                this.h = jsonObject.getInt("h");
            }

        } catch (Exception e){

        }
    }

    public NimImageInfo(JSONObject jsonObject){
        // Same rules as the string constructor, without the string parse step.
        try {
            if(!jsonObject.isNull("url")) {
                this.url = jsonObject.getString("url");
            }
            if(!jsonObject.isNull("path")) {
                this.path = jsonObject.getString("path");
            }
            if(!jsonObject.isNull("md5")) {
                this.md5 = jsonObject.getString("md5");
            }
            if(!jsonObject.isNull("w")) {
                this.w = jsonObject.getInt("w");
            }
            if(!jsonObject.isNull("h")) {
                this.h = jsonObject.getInt("h");
            }

        } catch (Exception e){

        }
    }

    public String getImageUrl(){
        // Any non-null path, even "", is returned in place of url.
        if(this.path == null){
            return this.url;
        } else {
            return this.path;
        }
    }
}
