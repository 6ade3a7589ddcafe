/*
 * Keeps model records (ModelInfo) in model_table, and updates, deletes and existence checks find
 * rows by modelId. The source-type enum is stored as an integer: Jindian is 0, Created is 1, Sync
 * is 3, and any other value, including null, is 2. Reads map 2 back to Download. Every method that
 * touches the database opens mDB if needed, runs one statement or query, and then closes and nulls
 * it. getAllItems builds its list by calling searchItemsByType once per type, so each part is a
 * separate query. Rows read by searchItemsByType get a random shapeType that is not stored.
 */
package com.ixvenia.rejoapplication.DBHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.ArrayList;
import java.util.List;

public class ModelDBHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to SQLiteOpenHelper by the constructor that takes only a context and a
     * name.
     */
    private static Integer Version = 1;
    private final String TABLENAME = "model_table";
    private final String TABLE_COLUM_ID = "id";
    private final String TABLE_COLUM_NAME = "name";
    private final String TABLE_COLUM_TYPE = "type";
    private final String TABLE_COLUM_FILENAME = "fileName";
    private final String TABLE_COLUM_DURATION = "duration";
    private final String TABLE_COLUM_MODELID = "modelId";
    private final String TABLE_COLUM_CREATED_TIME = "createdTime";
    private final String TABLE_COLUM_CREATOR = "creatorName";
    private final String TABLE_COLUM_THUMB_PATH = "thumbPath";
    private final String TABLE_COLUM_THUMB_WAVE= "waveThum";
    private final String TABLE_COLUM_MUSIC_ININDEX = "musicIndex";
    /**
     * Null between calls. Each method opens the database here if needed and resets it to null
     * after closing.
     */
    private SQLiteDatabase mDB;

    public ModelDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    public ModelDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public ModelDBHelper(Context context, String name) {
        this(context, name, Version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(this.createTableSQL());
    }

    /**
     * Builds the CREATE TABLE statement. Because of "if not exists", it does nothing if the table
     * is already present.
     */
    private String createTableSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append(" Create table if not exists ");
        builder.append(TABLENAME + "(");
        builder.append(TABLE_COLUM_ID + " integer primary key autoincrement,");
        builder.append(TABLE_COLUM_NAME + " varchar(50),");
        builder.append(TABLE_COLUM_TYPE + " integer,");
        builder.append(TABLE_COLUM_FILENAME + " varchar(50),");
        builder.append(TABLE_COLUM_MODELID + " varchar(200),");
        builder.append(TABLE_COLUM_CREATED_TIME + " bigint,");
        builder.append(TABLE_COLUM_CREATOR + " varchar(20),");
        builder.append(TABLE_COLUM_DURATION + " integer,");
        builder.append(TABLE_COLUM_MUSIC_ININDEX + " integer,");
        builder.append(TABLE_COLUM_THUMB_WAVE + " varchar(20),");
        builder.append(TABLE_COLUM_THUMB_PATH + " varchar(200)");
        builder.append(")");

        return builder.toString();
    }
   
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public void insert(ModelInfo info) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        // The default of 2 covers Download, null and any other type. The three branches must match
        // the decoding in searchItemsByType and the encodings in updateModel, searchItemsByType
        // and getCountByType.
        int type = 2;
        if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
            type = 0;
        } else if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            type = 1;
        } else if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeSync) {
            type = 3;
        }

        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_TYPE, type);
        values.put(TABLE_COLUM_FILENAME, info.fileName);
        values.put(TABLE_COLUM_DURATION, info.duration);
        values.put(TABLE_COLUM_MODELID, info.modelId);
        values.put(TABLE_COLUM_CREATED_TIME, info.createdTime);
        values.put(TABLE_COLUM_CREATOR, info.creatorName);
        values.put(TABLE_COLUM_MUSIC_ININDEX, info.musicIndex);
        values.put(TABLE_COLUM_THUMB_PATH, info.localThumbPath);
        values.put(TABLE_COLUM_THUMB_WAVE, info.waveThumb);

        // Nothing stops two rows from having the same modelId. Callers can check with
        // isContainModel first.
        mDB.insert(TABLENAME, null, values);
        mDB.close();

        mDB = null;
    }

    /**
     * Rewrites every column except id in the rows matching info.modelId, using the same type
     * encoding as insert. If no row matches, nothing is written.
     */
    public void updateModel(ModelInfo info) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }
        int type = 2;
        if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
            type = 0;
        } else if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            type = 1;
        } else if (info.type == RejoEnum.ModelSourceType.ModelSourceTypeSync) {
            type = 3;
        }

        ContentValues values = new ContentValues();
        values.put(TABLE_COLUM_NAME, info.name);
        values.put(TABLE_COLUM_TYPE, type);
        values.put(TABLE_COLUM_FILENAME, info.fileName);
        values.put(TABLE_COLUM_DURATION, info.duration);
        values.put(TABLE_COLUM_MODELID, info.modelId);
        values.put(TABLE_COLUM_CREATED_TIME, info.createdTime);
        values.put(TABLE_COLUM_CREATOR, info.creatorName);
        values.put(TABLE_COLUM_MUSIC_ININDEX, info.musicIndex);
        values.put(TABLE_COLUM_THUMB_PATH, info.localThumbPath);
        values.put(TABLE_COLUM_THUMB_WAVE, info.waveThumb);

        mDB.update(TABLENAME, values ,TABLE_COLUM_MODELID + "=?", new String[]{info.modelId});
        mDB.close();

        mDB = null;
    }

    public void deleteModel(String modelId) {
        if (mDB == null) {
            mDB = this.getWritableDatabase();
        }

        // Removes every row with this modelId. If none match, nothing changes.
        mDB.delete(TABLENAME, TABLE_COLUM_MODELID + "=?", new String[]{modelId});
        mDB.close();

        mDB = null;
    }


    public List<ModelInfo> searchItemsByType(RejoEnum.ModelSourceType type) {
        // classic and synced models are listed oldest first, the others newest first
        String sortStr = "DESC";
        // Encodes the type with the same mapping insert uses. For example, Sync gives "select *
        // from model_table where type=3 order by createdTime ASC", while Download or null gives
        // type=2 in descending order.
        int typeint = 2;
        if (type == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
            typeint = 0;
            sortStr = "ASC";
        } else if (type == RejoEnum.ModelSourceType.ModelSourceTypeSync) {
            typeint = 3;
            sortStr = "ASC";
        } else if (type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            typeint = 1;
        }
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sqlString = String.format("select * from %s where %s=%d order by %s %s", TABLENAME,
                TABLE_COLUM_TYPE, typeint, TABLE_COLUM_CREATED_TIME, sortStr);

        List<ModelInfo> results = new ArrayList<ModelInfo>();
        Cursor cursor = mDB.rawQuery(sqlString, null);
        while (cursor.moveToNext()) {
            ModelInfo info = new ModelInfo();
            // shapeType is not stored in the table, so the same model can get a different shape
            // each time it is read.
            int randomShape = CommonUtil.getRandomNumber(1, 2);
            info.name = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME));
            int storedType = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_TYPE));
            info.fileName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_FILENAME));
            info.duration = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_DURATION));
            info.modelId = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_MODELID));
            info.createdTime = cursor.getLong(cursor.getColumnIndex(TABLE_COLUM_CREATED_TIME));
            info.creatorName = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_CREATOR));
            info.musicIndex = cursor.getInt(cursor.getColumnIndex(TABLE_COLUM_MUSIC_ININDEX));
            info.localThumbPath = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_THUMB_PATH));
            info.waveThumb = cursor.getString(cursor.getColumnIndex(TABLE_COLUM_THUMB_WAVE));
            info.shapeType = randomShape;

            // Decodes the integer back into the enum. A stored value outside 0 to 3 leaves
            // info.type as new ModelInfo() set it.
            if (storedType == 0) {
                info.type = RejoEnum.ModelSourceType.ModelSourceTypeJindian;
            } else if (storedType == 1) {
                info.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;
            } else if (storedType == 2) {
                info.type = RejoEnum.ModelSourceType.ModelSourceTypeDownload;
            } else if (storedType == 3) {
                info.type = RejoEnum.ModelSourceType.ModelSourceTypeSync;
            }
            results.add(info);
        }
        cursor.close();
        mDB.close();
        mDB = null;

        return  results;
    }

    /**
     * Returns only the name column for every row of every type, with the oldest createdTime first.
     */
    public List<String> searchAllItems() {
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sqlString = String.format("select * from %s order by %s %s", TABLENAME, TABLE_COLUM_CREATED_TIME, "ASC");

        List<String> results = new ArrayList<String>();
        Cursor cursor = mDB.rawQuery(sqlString, null);
        while (cursor.moveToNext()) {

            results.add(cursor.getString(cursor.getColumnIndex(TABLE_COLUM_NAME)));
        }
        cursor.close();
        mDB.close();
        mDB = null;

        return results;
    }


    /**
     * On a device where isCaipingPumpDevice is true, the order is Sync models, then Jindian, then
     * Created. Otherwise it is Jindian then Created. Rows stored with type 2 (Download) are never
     * included here.
     */
    public List<ModelInfo> getAllItems() {
        if (BluetoothControl.getInstance().isCaipingPumpDevice()) {
            List<ModelInfo> calipingModels = searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeSync);
            List<ModelInfo> jindianMdels = searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
            List<ModelInfo> createdModels = searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);
            // Each searchItemsByType call above opened and closed its own database handle, so only
            // the in-memory lists are joined here.
            List<ModelInfo> allModels = new ArrayList<>();
            allModels.addAll(calipingModels);
            allModels.addAll(jindianMdels);
            allModels.addAll(createdModels);
            return allModels;
        }

        List<ModelInfo> jindianMdels = searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
        List<ModelInfo> createdModels = searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);

        List<ModelInfo> allModels = new ArrayList<>();
        allModels.addAll(jindianMdels);
        allModels.addAll(createdModels);
        return allModels;
    }

    /**
     * Uses the same type encoding as insert, with Download or null counted as 2. The count is
     * found by stepping through every matching row.
     */
    public int getCountByType(RejoEnum.ModelSourceType type) {
        int typeint = 2;
        if (type == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
            typeint = 0;
        } else if (type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            typeint = 1;
        } else if (type == RejoEnum.ModelSourceType.ModelSourceTypeSync) {
            typeint = 3;
        }

        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sqlString = String.format("select * from %s where %s=%d", TABLENAME,
                TABLE_COLUM_TYPE, typeint);

        Cursor cursor = mDB.rawQuery(sqlString, null);
        int count = 0;
        while (cursor.moveToNext()) {
            count++;
        }
        cursor.close();
        mDB.close();
        mDB = null;

        return  count;
    }


    /**
     * Runs a bound-parameter lookup on modelId. Any exception during the query is swallowed and
     * the method returns false.
     */
    public boolean isContainModel(String modelId) {
        // a null id never matches a row
        if (modelId == null) {
            return false;
        }
        if (mDB == null) {
            mDB = this.getReadableDatabase();
        }
        String sqlString = String.format("select * from %s where %s=?", TABLENAME, TABLE_COLUM_MODELID);

        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sqlString, new String[]{modelId});
            int count = 0;
            while (cursor.moveToNext()) {
                count++;
            }

            // Returning from inside the try still runs the finally block, so the cursor and
            // database are closed on this path too.
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The null check allows for getReadableDatabase or rawQuery having thrown before a
            // usable handle or cursor existed.
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
        }

        return false;
    }
}
