/*
 * User account fields read from a JSON object. This constructor never sets password.
 */
package com.ixvenia.rejoapplication.DataModels;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfo implements Serializable {

    public String userId;
    public String userName;
    public String email;
    public String headUrl;
    public String token;
    public String language;
    public String password;

    public UserInfo() {
    }

    public UserInfo(JSONObject jsonObject) {
        try {
            // userName, userId and email are required, in that order. A missing one stops parsing,
            // and the optional language, token and headUrl stay null.
            this.userName = jsonObject.getString("userName");
            this.userId = jsonObject.getString("userId");
            this.email = jsonObject.getString("email");
            // Optional keys are read only when they are present and not a JSON null.
            if(jsonObject.isNull("language") == false){
                this.language = jsonObject.getString("language");
            }
            if(jsonObject.isNull("token") == false){
                this.token = jsonObject.getString("token");
            }
            if(jsonObject.isNull("headUrl") == false){
                this.headUrl = jsonObject.getString("headUrl");
            }
        }catch (Exception e){

        }
    }
}
