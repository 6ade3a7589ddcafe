/*
 * Keeps a persistent record of permission names as one comma-joined string under the key
 * "permissions" in a private preferences file of the same name. add reads the stored list, appends
 * the names not yet present and writes the joined string back synchronously with commit.
 * isContainAllPermissions reads the same list, and both callers go through getPermissions, which
 * turns an empty store into null.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PermissionRecord {

    /**
     * Returns null rather than an empty list when nothing is stored; the list from Arrays.asList
     * is fixed-size, which is why add copies it into a new ArrayList before appending.
     */
    private static List<String> getPermissions(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("permissions",Context.MODE_PRIVATE);
        String per = sharedPreferences.getString("permissions","");
        if(StringUtils.isEmpty(per)){
            return null;
        }
        String[] perArray = StringUtils.split(per,",");
        return Arrays.asList(perArray);
    }
    private static boolean isContainPermission(String perm,List<String> perms){
        for (String p : perms){
            if(perm.equals(p)){
                return true;
            }
        }
        return false;
    }

    public static void add(Context context,String... permissions){
        List<String> toAddPer = new ArrayList<>();
        List<String> allPers = getPermissions(context);
        if(allPers == null){
            for (String per : permissions){
                toAddPer.add(per);
            }
        }else{
            // keep the permissions already recorded
            toAddPer.addAll(allPers);
            for (String per : permissions){
                // Each new name is checked only against the stored list, so a name repeated within
                // a single call is appended once per repeat.
                if(!isContainPermission(per,allPers)){
                    toAddPer.add(per);
                }
            }
        }
        String addPersStr = StringUtils.join(toAddPer,",");
        SharedPreferences sharedPreferences = context.getSharedPreferences("permissions",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("permissions",addPersStr);
        editor.commit();
    }

    public static boolean isContainAllPermissions(Context context,String... permissions){
        List<String> allPers = getPermissions(context);
        // With nothing stored the answer is false even when no names are passed; with a stored
        // list and no names it is true.
        if(allPers == null){
            return false;
        }
        for (String per : permissions){
            if(!isContainPermission(per,allPers)){
                return false;
            }
        }
        return true;
    }
}
