/*
 * Runs speech recognition for the app. start_speech first checks the microphone and phone-state
 * permissions and asks for any that are missing. Only then does it build the recognizer or restart
 * it. initRecognizer creates the recognizer with Config's key and secret and a fresh audio source,
 * registers a listener that parses results and tracks session state in statue, and starts
 * recognition 100 ms later. Text reaches managerListner through didRecognizeWord as results
 * arrive, and through didEndRecognizeWord when a session ends. pause stops the recognizer, resume
 * builds a new one, and stopRecord also releases the audio source.
 */
package com.ixvenia.rejoapplication.Speech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.unisound.client.SpeechUnderstander;
import com.unisound.client.SpeechUnderstanderListener;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechManager {

    private final String TAG = "speech";

    private SpeechUnderstander mUnderstander;
    /**
     * Optional; every callback checks it for null first, so recognition runs even when no listener
     * is set.
     */
    public SpeechManagerListner managerListner;
    /**
     * Latest non-empty recognized text, handed to didEndRecognizeWord when a session ends; reStart
     * resets it to an empty string.
     */
    private String lastResult;
    /**
     * Session state driven by listener events; reStart only starts a new session while this is
     * idle.
     */
    private AsrStatus statue = AsrStatus.idle;

    /**
     * start and reStart send the entries at currentSample, currentDomain and currentLanguage, and
     * no code here changes those indexes from 0.
     */
    private static String[] arrayDomain = {
            "general", "poi", "song", "movietv", "medical"};
    private static String[] arrayDomainChina = {"通用识别  ", "地名识别  ", "歌名识别  ", "影视名识别  ", "医药领域识别  "};
    private static String[] arraySampleStr = {"RATE_AUTO  ", "RATE_16K  ", "RATE_8K  "};
    private static String[] arrayLanguageStr = {"cn", "en", "co"};
    private static int[] arraySample = {100, 16000, 8000};

    private static int currentDomain = 0;
    private static int currentSample = 0;
    private static int currentLanguage = 0;

    private AudioSourceImpl audioSource;

    public SpeechManager() {
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise it launches the
     * request for the first missing permission and returns false. That asynchronous path ends in
     * checkFinished, which on success builds the recognizer itself in place of start_speech.
     */
    private boolean checkPermisson() {
        if(PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE)){
            return true;
        }
        else{
            if(PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)){
                if(!PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE)){
                    checkPhone();
                }else{
                    return true;
                }
            }
            else{
                checkRecordAudio();
            }
        }
        return false;
    }

    /**
     * 申请录音权限
     */
    private void checkRecordAudio() {
        Activity activity = (Activity) ContextVal.getContext();
        // If PermissionRecord already holds RECORD_AUDIO, which onDenied below adds, a dialog is
        // shown instead of the system prompt. Cancel calls CommonUtil.toSelfSetting, and confirm
        // ends the activity through checkFinished(false).
        if(PermissionRecord.isContainAllPermissions(activity,Manifest.permission.RECORD_AUDIO)){
            AlertDialog dialog = new AlertDialog(activity);
            dialog.show();
            dialog.setMessage(activity.getString(R.string.Audio_group_permission));
            dialog.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void cancelBtnClicked() {
                    CommonUtil.toSelfSetting(activity);
                }

                @Override
                public void confirmBtnClicked() {
                    checkFinished(false);
                }
            };
        }else{
            // After the microphone is granted, phone state is checked next, so the two requests
            // run one after the other; a denial is recorded in PermissionRecord, which sends the
            // next attempt down the dialog branch above.
            PermissionUtils.permission("MICROPHONE")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            //继续判断是否授权手机状态权限
                            if(PermissionUtils.isGranted(Manifest.permission.READ_PHONE_STATE)){
                                checkFinished(true);
                            }else{
                                checkPhone();
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            PermissionRecord.add(activity, Manifest.permission.RECORD_AUDIO);
                        }
                    })
                    .request();
        }
    }

    /**
     * 申请手机状态权限权限
     */
    private void checkPhone() {
        Activity activity = (Activity) ContextVal.getContext();
        // Same dialog-or-request split as checkRecordAudio, keyed on READ_PHONE_STATE.
        if(PermissionRecord.isContainAllPermissions(activity,Manifest.permission.READ_PHONE_STATE)){
            AlertDialog dialog = new AlertDialog(activity);
            dialog.show();
            dialog.setMessage(activity.getString(R.string.Phone_group_permission));
            dialog.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void cancelBtnClicked() {
                    CommonUtil.toSelfSetting(activity);
                }

                @Override
                public void confirmBtnClicked() {
                    checkFinished(false);
                }
            };
        }else{
            PermissionUtils.permission("PHONE")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            checkFinished(true);
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            PermissionRecord.add(activity ,Manifest.permission.READ_PHONE_STATE);
                        }
                    })
                    .request();
        }
    }

    /**
     * 两个权限都处理完成返回值
     */
    private void checkFinished(boolean have){
        // A refusal from either dialog finishes the hosting activity; ContextVal's context must be
        // an Activity for the casts in these methods.
        if(have){
            initRecognizer();
        }else{
            Activity activity = (Activity) ContextVal.getContext();
            activity.finish();
        }
    }

    public void start_speech() {
        if (checkPermisson()) {
            // The first successful call builds the recognizer; later calls reuse it through
            // reStart.
            if (mUnderstander == null) {
                initRecognizer();
            }else{
                reStart();
            }
        }

    }

    /**
     * Builds a new recognizer and audio source on every call, replacing earlier ones; resume
     * relies on this. Exceptions are only logged, so a failed setup gives managerListner no signal.
     */
    private void initRecognizer() {
        try {
            Context context = ContextVal.getContext();
            mUnderstander = new SpeechUnderstander(context, Config.appKey, Config.secret);
            mUnderstander.setOption(1076, true);
            mUnderstander.setOption(1010, 300000);
            audioSource = new AudioSourceImpl();
            mUnderstander.setAudioSource(audioSource);


            mUnderstander.setListener(new SpeechUnderstanderListener() {

                @Override
                public void onResult(int type, String json) {
                    if (type == 1201) {
                        // 识别正常返回结果
                        ALog.d(TAG, "onRecognizerResult");
                        asrResultOperate(json);
                    }
                }

                @Override
                public void onEvent(int type, int timeMs) {

                    switch (type) {
                        case 1122: // volume update
                            // The volume level is read back from the recognizer as an option, not
                            // taken from the event arguments.
                            int vol = (Integer) mUnderstander.getOption(1045);
                            if(managerListner != null){
                                managerListner.updateVolumn(vol);
                            }
                            break;
                        case 1119: // VAD检测到音频部分结束,会话结束
                        {
                            ALog.d(TAG, "onEnd");
                            if(managerListner != null){
                                if(lastResult != null){
                                    managerListner.didEndRecognizeWord(lastResult);
                                }
                            }
                            // Returning to idle here is what allows the next reStart to open a new
                            // session.
                            statue = AsrStatus.idle;
                        }
                        break;
                        case 1103:
                            ALog.d(TAG,"onVADTimeout");
                            break;
                        case 1101:
                            statue = AsrStatus.recording;
                            break;
                        case 1102:
                            statue = AsrStatus.recognizing;
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onError(int type, String errorMSG) {

                }
            });

            mUnderstander.init("");

            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none; the catch below would only log it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 100);
        } catch (Exception e) {
            ALog.e(TAG, "initRecognizer failed: " + e);
        }
    }

    private void asrResultOperate(String json) {
        try {
            JSONObject myJson = new JSONObject(json);
            // Only the first net_asr entry is read. A missing key or an empty array throws
            // JSONException, which is printed and drops the result. Example:
            // {"net_asr":[{"result_type":"change","recognition_result":"hello"}]} stores hello in
            // lastResult and passes it to didRecognizeWord.
            JSONObject result = myJson.getJSONArray("net_asr")
                    .getJSONObject(0);
            result.getString("result_type").equals("change");
            String currentResult = (result
                    .getString("recognition_result"));
            ALog.d(TAG, json);
            // Empty text leaves lastResult and the listener untouched.
            if(!TextUtils.isEmpty(currentResult)){

                this.lastResult = currentResult;

                if(managerListner != null){
                    managerListner.didRecognizeWord(currentResult);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 开始识别
    private void start() {
        try {
            // Sample rate, domain and language are set before each start; any exception is caught
            // and dropped, so a failed start gives no callback.
            mUnderstander.setOption(1044, arraySample[currentSample]);
            mUnderstander.setOption(1008, arrayDomain[currentDomain]);
            mUnderstander.setOption(1004, arrayLanguageStr[currentLanguage]);
            mUnderstander.start();
        }catch (Exception e){

        }

    }

    // 继续识别
    private void reStart() {
        try {
            // Because of this reset, a session that ends with no new result reports an empty
            // string rather than the previous session's text.
            lastResult = "";
            // Once audioSource reports it is released, which happens after stopRecord, reStart
            // returns without starting; resume builds a new source.
            if (audioSource.isRelease()) {
                return;
            }
            // A session that is still recording or recognizing is left running rather than started
            // twice.
            if(statue == AsrStatus.idle){
                mUnderstander.setOption(1044, arraySample[currentSample]);
                mUnderstander.setOption(1008, arrayDomain[currentDomain]);
                mUnderstander.setOption(1004, arrayLanguageStr[currentLanguage]);
                mUnderstander.start();
            }

        }catch (Exception e){

        }
    }

    public void stopRecord() {
        try {
            if (mUnderstander != null) {
                // The audio source is released before stopping, which makes later reStart calls
                // return early.
                audioSource.release();
                mUnderstander.stop();
            }
        }catch (Exception e){

        }
    }

    public void pause() {
        try {
            if (mUnderstander != null) {
                // Stops the session but keeps the audio source, so reStart can begin a new session
                // afterwards.
                mUnderstander.stop();
            }
        }catch (Exception e){

        }
    }

    public void resume() {
        try {
            initRecognizer();
        }catch (Exception e){

        }
    }

    /**
     * Set from listener events 1101, 1102 and 1119, the last one returning to idle.
     */
    enum AsrStatus{
        idle,
        recording,
        recognizing
    }
}
