/*
 * Installs the bundled system models into the app's model database on first run and whenever the
 * connected device switches between pump and non-pump. setupSystemModesl reads a stored state,
 * runs the standard or the pump import and records the new state. Each import reads the model list
 * from a JSON asset, copies each model's raw-resource data file into the databases directory,
 * computes its duration from that file and inserts a ModelInfo row. BluetoothControl's
 * isPumpDevice decides the asset, the resource names and the target database file throughout.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemModelsHelper {
    Context mContext;
    String mDatabasePath;

    public SystemModelsHelper(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // The directory path is built from the package name and created up front so that
        // moveFileName has a place to write its copies.
        mDatabasePath = "data/data/" + mContext.getPackageName() + "/databases/";
        File file = new File(mDatabasePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void setupSystemModesl() {
        SharedPreferences sharedPreferences = ContextVal.getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        // State values: 0 means nothing imported yet, 1 means standard models imported, 2 means
        // pump models imported.
        int type = sharedPreferences.getInt("system_model_type", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean isPumpDevcie = BluetoothControl.getInstance().isPumpDevice();
        // From state 0 either import runs; from 1 only a pump device triggers the pump import, and
        // from 2 only a non-pump device triggers the standard import, so the import is redone only
        // when the state disagrees with the device type.
        if (type == 0) {
            if (isPumpDevcie) {
                startMoveSystemPumpModels();
                startMoveCaipingPumpModels();
                editor.putInt("system_model_type", 2);
                editor.commit();
                // Only the pump path refreshes the speech recognizer's model group after
                // importing.
                SpeechRecognizeManager.getInstance().updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
            } else {
                startMoveSystemModels();
                editor.putInt("system_model_type", 1);
                editor.commit();
            }
        } else if (type == 1) {
            if (isPumpDevcie) {
                startMoveSystemPumpModels();
                startMoveCaipingPumpModels();
                editor.putInt("system_model_type", 2);
                editor.commit();
                SpeechRecognizeManager.getInstance().updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
            }

        } else if (type == 2) {
            if (!isPumpDevcie) {
                startMoveSystemModels();
                editor.putInt("system_model_type", 1);
                editor.commit();
            }
        }
    }

    private List<Map> getSystemModelsConfig() {
        StringBuilder sb = new StringBuilder();
        // The asset follows the same device-type flag that getModelTable_Name and the import
        // methods use, so the list always matches the target database.
        String file = BluetoothControl.getInstance().isPumpDevice() ? "system_pump_models.json" : "system_models.json";
        try {
            String filename = "assets/" + file;
            // The asset is read as a class-loader resource under "assets/", decoded with the
            // reader's default charset.
            InputStream inputStream = mContext.getClassLoader().getResourceAsStream(filename);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);
            BufferedReader bf = new BufferedReader(inputStreamReader);
            // 读取文件内容
            String line = "";
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
            bf.close();
            try {
                // The root object must have an "items" array whose entries each carry string "id"
                // and "name"; a missing key or malformed JSON lands in the catch and the method
                // returns null.
                JSONObject rootJson = new JSONObject(sb.toString());
                JSONArray items = rootJson.getJSONArray("items");
                List<Map> rts = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    Map map = new HashMap();
                    map.put("id", json.getString("id"));
                    map.put("name", json.getString("name"));
                    rts.add(map);
                }
                return rts;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void startMoveSystemModels() {
        List<Map> systemModels = getSystemModelsConfig();
        // A null list means the asset could not be read or parsed, and nothing is imported.
        if (systemModels == null) {
            return;
        }
        String db_name = getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, db_name);
        int jindianCount = modelDBHelper.getCountByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
        // The import is skipped when the count of existing rows of this source type equals the
        // number of configured models.
        if (jindianCount == systemModels.size()) {
            return;
        }
        int modelCount = systemModels.size();
        long createdTime = new Date().getTime();
        // Models are inserted from last to first, and index i names both the raw resource and the
        // copied file; e.g. with three models the rows for i = 2, 1, 0 get musicIndex 3, 2, 1 and
        // createdTime now+2, now+1, now.
        for (int i = modelCount - 1; i >= 0; i--) {
            Map map = systemModels.get(i);
            String modelName = (String) map.get("name");
            String modelId = (String) map.get("id");
            String resoucename = String.format("system_model_%d", i);
            String fileName = String.format("system_model_%d.db", i);
            // getIdentifier looks the raw resource up by name at runtime, so each index in asset
            // order needs a raw resource of that name.
            int resouceId = mContext.getResources().getIdentifier(resoucename, "raw", mContext.getPackageName());
            moveFileName(fileName, resouceId);
            int duration = getDurationByFileName(fileName);
            ModelInfo model = new ModelInfo();
            model.name = modelName;
            model.modelId = modelId;
            model.fileName = fileName;
            model.duration = duration;
            model.creatorName = "System";
            model.type = RejoEnum.ModelSourceType.ModelSourceTypeJindian;
            model.createdTime = i + createdTime;
            model.musicIndex = i + 1;
            model.waveThumb = "wave_thum" + modelId;
            modelDBHelper.insert(model);
        }
    }

    /**
     * Copies a raw resource into the databases directory under fileName only when that file does
     * not exist yet, so repeated imports reuse earlier copies.
     */
    private void moveFileName(String fileName, int RID) {
        String filePath = mDatabasePath + fileName;
        File f = new File(filePath);
        if (!f.exists()) {
            try {
                FileOutputStream os = new FileOutputStream(filePath);
                try {
                    InputStream is = mContext.getResources().openRawResource(RID);
                    try {
                        byte[] buffer = new byte[2048];
                        int count = 0;
                        // Copies in 2048-byte chunks; the nested finally blocks close the input
                        // and then the output even when a read or write fails.
                        while ((count = is.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy deletes the partial file so a later import tries again instead of
                // keeping a truncated file.
                f.delete();
            }
        }

    }

    private int getDurationByFileName(String fileName) {
        ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, fileName);
        int count = modelDataHelper.getPointCount();
        // Each data point counts as 100 ms, and integer division truncates to whole seconds; e.g.
        // 255 points give 25500 / 1000 = 25.
        return count * 100 / 1000;
    }

    /**
     * Each point counts as 20 units, multiplied by Constants.kPumpLineWidth plus kPumpPaddingX
     * divided by the pixels in one dp, then divided by 1000; e.g. 50 points and a per-distance of
     * 3 give 50 * 20 * 3 / 1000 = 3.
     */
    private int getPumpDurationByFileName(String fileName) {
        ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, fileName);
        int count = modelDataHelper.getPointCount();
        int pxPerDp = Dimen.dpToPixel(1);
        int kPumpdataLength = count * 20;
        int kTotalDistance1 = 1;
        int kPerDistance = Constants.kPumpLineWidth + Constants.kPumpPaddingX;
        int p = kPerDistance / pxPerDp;
        int mTotalDistance = kPumpdataLength * kTotalDistance1 * p;
        int duration = mTotalDistance / 1000;
        return duration;
    }

    /**
     * Pump and non-pump models each go to their own database file, chosen by the same device-type
     * flag.
     */
    public static String getModelTable_Name() {
        return BluetoothControl.getInstance().isPumpDevice() ? "pump_model_table.db" : "model_table.db";
    }

    /**
     * Follows the same steps as startMoveSystemModels, but uses the pump resource names, the pump
     * file names and the pump duration formula.
     */
    private void startMoveSystemPumpModels() {
        List<Map> systemModels = getSystemModelsConfig();
        String db_name = getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, db_name);
        int jindianCount = modelDBHelper.getCountByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);

        if (jindianCount == systemModels.size()) {
            return;
        }
        int modelCount = systemModels.size();
        long createdTime = new Date().getTime();
        for (int i = modelCount - 1; i >= 0; i--) {
            Map map = systemModels.get(i);
            String modelName = (String) map.get("name");
            String modelId = (String) map.get("id");
            String resoucename = String.format("system_pump_model_%d", i);
            String fileName = String.format("system_pump_model_%d.db", i);
            int resouceId = mContext.getResources().getIdentifier(resoucename, "raw", mContext.getPackageName());
            moveFileName(fileName, resouceId);
            int duration = getPumpDurationByFileName(fileName);
            ModelInfo model = new ModelInfo();
            model.name = modelName;
            model.modelId = modelId;
            model.fileName = fileName;
            model.duration = duration;
            model.creatorName = "System";
            model.type = RejoEnum.ModelSourceType.ModelSourceTypeJindian;
            model.createdTime = i + createdTime;
            model.musicIndex = i + 1;
            model.waveThumb = "wave_thum" + modelId;
            modelDBHelper.insert(model);

        }
    }

    private void startMoveCaipingPumpModels() {
        // A second pass over the same pump assets adds each model again as a Sync-type row; when
        // it runs right after startMoveSystemPumpModels, as setupSystemModesl does, the files
        // already exist and moveFileName skips the copy.
        List<Map> systemModels = getSystemModelsConfig();
        String db_name = getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, db_name);
        int csCount = modelDBHelper.getCountByType(RejoEnum.ModelSourceType.ModelSourceTypeSync);
        if (csCount == systemModels.size()) {
            return;
        }
        int modelCount = systemModels.size();
        long createdTime = new Date().getTime();
        for (int i = modelCount - 1; i >= 0; i--) {
            Map map = systemModels.get(i);
            String modelName = (String) map.get("name");
            // The "_100" suffix keeps these ids distinct from the pump rows built from the same
            // entries, while waveThumb below uses the unsuffixed id, so both rows share one
            // thumbnail name.
            String modelId = (String) map.get("id") + "_100";
            String resoucename = String.format("system_pump_model_%d", i);
            String fileName = String.format("system_pump_model_%d.db", i);
            int resouceId = mContext.getResources().getIdentifier(resoucename, "raw", mContext.getPackageName());
            moveFileName(fileName, resouceId);
            int duration = getPumpDurationByFileName(fileName);
            ModelInfo model = new ModelInfo();
            model.name = modelName;
            model.modelId = modelId;
            model.fileName = fileName;
            model.duration = duration;
            model.creatorName = "System";
            model.type = RejoEnum.ModelSourceType.ModelSourceTypeSync;
            model.createdTime = i + createdTime;
            model.musicIndex = i + 1;
            model.waveThumb = "wave_thum" + (String) map.get("id");
            modelDBHelper.insert(model);

        }
    }
}
