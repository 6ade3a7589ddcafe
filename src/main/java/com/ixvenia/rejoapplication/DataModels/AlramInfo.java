/*
 * Alarm record that can be serialized, rebuilt from a JSON string and written back by
 * toJsonString, which uses the same keys. filePath, fileDisplayName and noticeWhenMissed are not
 * part of the JSON, so they carry over only through copyOne or Java serialization.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AlramInfo implements Serializable {

    public String alramId = "";
    public String name = "";
    public RejoEnum.AlramType alramType = RejoEnum.AlramType.AlramTypeNone;
    public int noticeWhenMissed;
    public long localTime;
    public List<String> weekDays;
    public String fileName = "";
    public String filePath = "";
    public String fileDisplayName = "";
    public int duration;

    public AlramInfo() {
    }

    /**
     * Keys are read in order, and the exception is swallowed. The first missing or mistyped key
     * stops parsing, so that field and every later one keep their defaults.
     */
    public AlramInfo(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            alramId = jsonObject.getString("alramId");
            name = jsonObject.getString("name");
            fileName = jsonObject.getString("fileName");
            duration = jsonObject.getInt("duration");
            localTime = jsonObject.getLong("localTime");
            if(jsonObject.has("weekDays")){
                String daysString = jsonObject.getString("weekDays");
                if(daysString != null){
                    // StringUtils.split skips empty tokens, so "1,,3" gives ["1","3"], and
                    // Arrays.asList returns a fixed-size list.
                    weekDays = Arrays.asList(StringUtils.split(daysString, ","));
                }

            }
            int type = jsonObject.getInt("alramType");
            // Codes other than 0, 1 or 2 leave alramType at AlramTypeNone.
            if(type == 0) alramType = RejoEnum.AlramType.AlramTypeNone;
            else if(type == 1) alramType = RejoEnum.AlramType.AlramTypeModel;
            else if(type == 2) alramType = RejoEnum.AlramType.AlramTypeSound;

        } catch (Exception e) {

        }
    }

    public AlramInfo copyOne(){
        AlramInfo info = new AlramInfo();
        info.alramId = this.alramId;
        info.name = this.name;
        info.alramType = this.alramType;
        info.noticeWhenMissed = this.noticeWhenMissed;
        info.localTime = this.localTime;
        info.fileName = this.fileName;
        info.filePath = this.filePath;
        info.fileDisplayName = this.fileDisplayName;
        info.duration = this.duration;
        // The weekDays list is shared, not copied, so both objects hold the same instance.
        info.weekDays = this.weekDays;

        return info;
    }

    public String toJsonString(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name",this.name);
            jsonObject.put("alramType",this.alramType.getCode());
            jsonObject.put("localTime",this.localTime);
            jsonObject.put("duration",this.duration);
            jsonObject.put("fileName",this.fileName);
            jsonObject.put("alramId",this.alramId);
            // weekDays is left out when it is null or empty, and the constructor then leaves the
            // list null.
            if(this.weekDays != null && this.weekDays.size() > 0){
                String weekDayString = StringUtils.join(this.weekDays,",");
                jsonObject.put("weekDays",weekDayString);
            }

        } catch (Exception e){
            return "";
        }
        return jsonObject.toString();
    }
}
