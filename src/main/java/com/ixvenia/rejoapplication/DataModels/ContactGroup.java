/*
 * Groups user info objects under a tag string. getItems creates the list on first access and never
 * returns null.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {
    public String tag;


    private List<NimUserInfo> items;



    public List<NimUserInfo> getItems() {
        if(this.items == null){
            this.items = new ArrayList<>();
        }
        return this.items;
    }
}
