/*
 * Model record with creator, times, counts and resource names. It is filled either from the app's
 * own JSON written by toJsonString or from a server-style object with other key names.
 * copyFromModelInfo overwrites the editable fields from another instance. The resource getters
 * resolve names to Android ids through the context from ContextVal.
 */
package com.ixvenia.rejoapplication.DataModels;

import android.content.Context;
import android.text.TextUtils;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ModelInfo implements Serializable {
    public String smid;
    public String umid;
    public String name;
    public String creatorName;
    public long createdTime;
    public int duration;
    public boolean isChecked;
    public String fileName;
    public String modelId;
    public RejoEnum.ModelSourceType type;
    public String waveThumb;
    public int musicIndex;
    public List<String> allPoints;

    public int downloadCount;
    public int playCount;
    public boolean isMark;
    public int markCount;
    public int shapeType;
    public String localThumbPath;

    /**
     * createdTime is epoch milliseconds, formatted as year-month-day hours:minutes in the default
     * time zone.
     */
    public String getCreateTimeString(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timeString = sdf.format(new Date(this.createdTime));
        return timeString;
    }
    public ModelInfo(){
    }

    /**
     * Reads only name, fileName, duration, modelId and createdTime, in that order. A missing key
     * stops parsing and leaves the later fields unset.
     */
    public ModelInfo(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            this.name = jsonObject.getString("name");
            this.fileName = jsonObject.getString("fileName");
            this.duration = jsonObject.getInt("duration");
            this.modelId = jsonObject.getString("modelId");
            this.createdTime = jsonObject.getLong("createdTime");
        } catch (Exception e){

        }
    }

    public ModelInfo(JSONObject jsonObject) {

        try{
            // createTime is parsed first, with seconds precision, so a missing or malformed time
            // leaves every other field unset.
            String timeString = jsonObject.getString("createTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.createdTime = sdf.parse(timeString).getTime();

            this.smid = jsonObject.getString("smid");
            this.umid = jsonObject.getString("umid");
            this.name = jsonObject.getString("modelName");
            this.downloadCount = jsonObject.getInt("downloadCount");
            this.playCount = jsonObject.getInt("playCount");
            this.duration = jsonObject.getInt("modelLength");
            this.fileName = jsonObject.getString("fileName");
            this.creatorName = jsonObject.getString("createUserName");
            // modelId takes the umid value, because this source has no separate modelId key.
            this.modelId = this.umid;
            // isNull is true for an absent key or a JSON null, and either way isMark and markCount
            // keep false and 0.
            if(jsonObject.isNull("isMark") == false) {
                this.isMark = jsonObject.getBoolean("isMark");
            }
            if(jsonObject.isNull("markCount") == false) {

                this.markCount = jsonObject.getInt("markCount");
            }
        } catch (Exception e){

        }

    }


    /**
     * Writes the keys the string constructor reads, plus type and creatorName, which that
     * constructor does not read back.
     */
    public String toJsonString() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("name", this.name);
            jsonObject.put("type", this.type);
            jsonObject.put("creatorName", this.creatorName);
            jsonObject.put("createdTime", this.createdTime);
            jsonObject.put("duration", this.duration);
            jsonObject.put("fileName", this.fileName);
            jsonObject.put("modelId", this.modelId);
        } catch (Exception e) {
            return "";
        }
        return jsonObject.toString();
    }

    public int getResThumbId(){
        Context context = ContextVal.getContext();
        // getIdentifier returns 0 when no mipmap named by waveThumb exists.
        int resId =  context.getResources().getIdentifier(this.waveThumb, "mipmap", context.getPackageName());
        return  resId;
    }


    public int getResMusicId(){
        Context context = ContextVal.getContext();
        // A musicIndex of 3 gives the raw resource name "sound3".
        String rawString = String.format("sound%d",this.musicIndex);
        int resId =  context.getResources().getIdentifier(rawString, "raw", context.getPackageName());
        ALog.d("model_info",""+resId);
        return resId;
    }

    public ModelInfo copyFromModelInfo(ModelInfo rhs){
        // TextUtils.isEmpty covers both null and "". In that case the packaged thumb name is
        // copied and the local path is cleared. Otherwise only the local path is copied and
        // waveThumb stays as it was. The method returns this for chaining.
        if(TextUtils.isEmpty(rhs.localThumbPath)) {
            this.waveThumb = rhs.waveThumb;
            this.localThumbPath = "";
        }else {
            this.localThumbPath = rhs.localThumbPath;
        }
        this.name = rhs.name;
        this.duration = rhs.duration;
        this.fileName = rhs.fileName;
        this.musicIndex = rhs.musicIndex;
        return this;
    }

}
