/*
 * Keeps user account records in a SQLite table and reads back the first row as the current user.
 * insert adds a row. updateUser and deleteUser find rows through the userId column. Each public
 * method opens mDB when it is null and closes and nulls it before returning. getMyUser builds a
 * UserInfo for every row but returns only the first one, or null for an empty table.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvenia.rejoapplication.DataModels.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserDBHelper  extends SQLiteOpenHelper {
    private final String TABLENAME = "user_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "userName";
    private final String TABLE_COLUM_USERID = "userId";
    private final String TABLE_COLUM_EMAIL = "email";
    private final String TABLE_COLUM_LAN = "language";
    private final String TABLE_COLUM_TOKEN = "token";
    private final String TABLE_COLUM_PASSWORD = "password";
    private final String TABLE_COLUM_HEAD_URL = "headUrl";
    /**
     * Handle opened on demand and cleared after each call.
     */
    private SQLiteDatabase mDB;
    /**
     * Version for the two-argument constructor. onUpgrade has no body, so raising it runs no
     * migration.
     */
    private static Integer Version = 1;

    public UserDBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public UserDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public UserDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * id is an autoincrement key that the methods below never read. The varchar lengths are not
     * enforced by SQLite, so longer strings are stored in full.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ")
                .append(TABLENAME + "(")
                .append(TABLE_COLUM_ID + " integer primary key autoincrement,")
                .append(TABLE_COLUM_NAME + " varchar(50),")
                .append(TABLE_COLUM_USERID + " varchar(50),")
                .append(TABLE_COLUM_EMAIL + " varchar(50),")
                .append(TABLE_COLUM_LAN + " varchar(50),")
                .append(TABLE_COLUM_TOKEN + " varchar(50),")
                .append(TABLE_COLUM_PASSWORD + " varchar(50),")
                .append(TABLE_COLUM_HEAD_URL + " varchar(200)")
                .append(")");
        return builder.toString();
    }


    /**
     * Adds a row without checking for an existing userId. Calling it twice for the same user
     * leaves two rows, and getMyUser returns whichever SQLite yields first.
     */
    public void insert(UserInfo user) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, user.userName);
        values.put(TABLE_COLUM_USERID, user.userId);
        values.put(TABLE_COLUM_EMAIL, user.email);
        values.put(TABLE_COLUM_LAN, user.language);
        values.put(TABLE_COLUM_TOKEN, user.token);
        values.put(TABLE_COLUM_PASSWORD, user.password);
        values.put(TABLE_COLUM_HEAD_URL, user.headUrl);
        mDB.insert(TABLENAME, null, values);
        mDB.close();
        mDB = null;
    }

    public void deleteUser(String userId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        // Removes all rows with that userId. Zero matches leaves the table unchanged.
        mDB.delete(TABLENAME, TABLE_COLUM_USERID + "=?", new String[]{userId});
        mDB.close();
        mDB = null;
    }

    /**
     * Overwrites every column, including userId itself, on rows whose userId equals user.userId. A
     * null field in user becomes NULL in the row. If no row matches, nothing is written and no row
     * is inserted.
     */
    public void updateUser(UserInfo user) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, user.userName);
        values.put(TABLE_COLUM_USERID, user.userId);
        values.put(TABLE_COLUM_EMAIL, user.email);
        values.put(TABLE_COLUM_LAN, user.language);
        values.put(TABLE_COLUM_TOKEN, user.token);
        values.put(TABLE_COLUM_PASSWORD, user.password);
        values.put(TABLE_COLUM_HEAD_URL, user.headUrl);
        // The where argument is taken from the same object being written, so the userId in user
        // must already be the stored one.
        mDB.update(TABLENAME, values, TABLE_COLUM_USERID + "=?", new String[]{user.userId});
        mDB.close();
        mDB = null;
    }
    
    /**
     * The query has no order by, so "first" is whatever row SQLite returns first. With a single
     * stored user, that row is the result.
     */
    public UserInfo getMyUser() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sql = String.format("select * from %s", TABLENAME);
        List<UserInfo> users = new ArrayList<>();
        Cursor cursor = mDB.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            UserInfo user = new UserInfo();
            user.userName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            user.userId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_USERID));
            user.token = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_TOKEN));
            user.headUrl = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_HEAD_URL));
            user.email = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_EMAIL));
            user.language= cursor.getString(cursor.getColumnIndex(TABLE_COLUM_LAN));
            user.password= cursor.getString(cursor.getColumnIndex(TABLE_COLUM_PASSWORD));
            users.add(user);
        }
        cursor.close();
        mDB.close();
        mDB = null;
        // An empty table yields null, so callers must handle a missing user.
        if(users.size()>0){
            return users.get(0);
        }
        return null;
    }

}
