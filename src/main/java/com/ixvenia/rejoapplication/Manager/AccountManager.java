/*
 * Holds the signed-in user as a process-wide singleton, caching the UserInfo in memory and falling
 * back to user_table.db through UserDBHelper when the cache is empty. setUser writes both places,
 * isUserLogin and getUserInfo reload the cache lazily, and signOut clears the cache, sets
 * nimLogined to false in the nim preferences and deletes the stored user row.
 */
package com.ixvenia.rejoapplication.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.DataModels.UserInfo;

import org.apache.commons.lang3.StringUtils;

public class AccountManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static AccountManager singleton;

    private UserInfo userInfo;

    public static AccountManager getInstance() {
        if (singleton == null) {
            synchronized (AccountManager.class) {
                if (singleton == null) {
                    singleton = new AccountManager();
                }
            }
        }
        return singleton;
    }

    public void setUser(Context context, UserInfo userInfo) {
        this.userInfo = userInfo;
        UserDBHelper userDBHelper = new UserDBHelper(context, "user_table.db");
        userDBHelper.insert(userInfo);
    }

    public boolean isUserLogin(Context context) {
        if (userInfo == null) {
            UserDBHelper userDBHelper = new UserDBHelper(context, "user_table.db");
            userInfo = userDBHelper.getMyUser();
        }
        if(userInfo == null){
            return false;
        }
        // A loaded user whose userId is null or empty still counts as not logged in.
        return !StringUtils.isEmpty(userInfo.userId);
    }

    public UserInfo getUserInfo(Context context){
        if(userInfo!=null) {
            return userInfo;
        }else{
            UserDBHelper userDBHelper = new UserDBHelper(context, "user_table.db");
            userInfo = userDBHelper.getMyUser();
        }
        return  userInfo;
    }

    public void signOut(Context context) {
        // The id is captured before the cache is cleared because the deletion below needs it; with
        // nothing cached, no database row is deleted.
        String uid = userInfo != null ? userInfo.userId : null;
        if(userInfo!=null) {
            userInfo = null;
        }

        SharedPreferences sharedPre=context.getSharedPreferences("nim", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPre.edit();
        editor.putBoolean("nimLogined",false);
        editor.commit();

        if (uid != null) {
            UserDBHelper userDBHelper = new UserDBHelper(context, "user_table.db");
            userDBHelper.deleteUser(uid);
        }
    }

}
