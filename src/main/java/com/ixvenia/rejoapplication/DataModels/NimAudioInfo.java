/*
 * Audio attachment details parsed from JSON. getPath builds the expected local file location under
 * the SDK storage directory.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;

import java.io.File;

import org.json.JSONObject;

public class NimAudioInfo {

    public String url;
    public MsgDirectionEnum directionEnum;
    public String audioId;
    public String fileName;
    public long duration;
    public String ext;

    public NimAudioInfo(){

    }
    public NimAudioInfo(String jsonString){
        // The "md5" key supplies fileName. dur is read last and is required, so a missing dur
        // leaves the earlier fields set but duration at 0.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(!jsonObject.isNull("url")) {
                this.url = jsonObject.getString("url");
            }
            if(!jsonObject.isNull("md5")) {
                this.fileName = jsonObject.getString("md5");
            }
            if(!jsonObject.isNull("ext")) {
                this.ext = jsonObject.getString("ext");
            }
            this.duration = jsonObject.getLong("dur");

        } catch (Exception e){

        }
    }

    public NimAudioInfo(JSONObject jsonObject){
        // Reads only url and dur.
        try {

            this.url = jsonObject.getString("url");
            this.duration = jsonObject.getLong("dur");
        } catch (Exception e){

        }
    }

    public String getPath(){
        String docPath = NIMClient.getSdkStorageDirPath() + "audio/" + this.fileName;
        File file = new File(docPath);
        // An existing file wins. Otherwise an "m4a" ext appends ".m4a" without checking that this
        // file exists, so "abc" becomes "audio/abc.m4a".
        if(file.exists()){
            return docPath;
        }
        //m4a
        if(ext != null && ext.equals("m4a")) {
            return docPath + ".m4a";
        }
        return docPath;
    }


}
