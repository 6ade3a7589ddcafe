/*
 * App version notice parsed from JSON. getUpdateContent returns the update text chosen by a
 * language string resource.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;

import org.json.JSONObject;

public class VersionInfo {
    public int versionCode;
    public int updateType;
    public String updateContentChs;
    public String updateContentEn;
    public String updateContentJa;


    public VersionInfo(JSONObject jsonObject){
        // A missing key stops parsing and leaves the later contents null.
        try {
           this.versionCode = jsonObject.getInt("versionCode");
           this.updateType = jsonObject.getInt("updateType");
           this.updateContentChs = jsonObject.getString("updateContentChs");
           this.updateContentEn = jsonObject.getString("updateContentEn");
           this.updateContentJa = jsonObject.getString("updateContentJa");
        } catch (Exception e){

        }

    }

    public String getUpdateContent(){
        String type = ContextVal.getAppContext().getString(R.string.language_type);
        String baseContent;
        // A language_type of "chs" picks updateContentChs, "en" picks updateContentEn, and any
        // other value picks updateContentJa.
        if(type.equals("chs")){
            baseContent = this.updateContentChs;
        } else  if(type.equals("en")){
            baseContent = this.updateContentEn;
        } else {
            baseContent = this.updateContentJa;
        }

        // Turns the two-character sequence backslash-n into a real line break, so "a\nb" as sent
        // becomes two lines.
        String content = baseContent.replace("\\n", "\n");
        return content;

    }

}
