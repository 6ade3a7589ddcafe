/*
 * Plays a stored intensity model on a pump display, and sends the wave panel's bitmap to a
 * connected Bluetooth device in 480-byte packets. On creation it reads a ModelInfo from the
 * intent, loads its intensity points, starts music and a repeating timer whose ticks feed the
 * display, and restarts from the first point when the list runs out. The send button asks for a
 * 1-based slot. The bitmap is then sent through a handshake shared by receiveBytes and writeBytes
 * through the count field. A restartable timeout fails the transfer when write callbacks stop.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.luck.picture.lib.tools.BitmapUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpDisplayView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WaveControlPannel;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.NameInputDialog;
import com.ixvenia.rejoapplication.Dialog.ProgressHUD;
import com.ixvenia.rejoapplication.Interfaces.OnBTListener;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.BmpHelper;
import com.ixvenia.rejoapplication.Tools.Constants;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;

import java.util.List;

/**
 * Registers itself as the Bluetooth listener for device replies and write callbacks, and as the
 * text listener for the slot dialog.
 */
public class WirelessActivity extends RejoBaseActivity
        implements View.OnClickListener, OnBTListener, TextOutputListener {
    private CustomNavigationBar navigationBar;
    private PumpDisplayView displayView;

    private int oneX = Dimen.dpToPixel(1.0f) ;
    /**
     * Line width plus padding in units of one dp, truncated; this is how many timer ticks pass per
     * intensity point. For example, a 12 px sum with oneX of 3 gives 4.
     */
    private int stepCount = (Constants.kPumpLineWidth + Constants.kPumpPaddingX) / oneX;
    /**
     * Drawn on the ticks between points; starts at 0, and stopVibrate sets it to -1.
     */
    private float currentIntensity;
    private int updateCount;
    private int playIndex;
    private int playPointIndex;
    private List<String> playPoints;
    private View sendBtn;
    /**
     * Zero-based slot on the device that receives the image.
     */
    private int imgPosition;
    private byte[] imgBytes;
    private byte[] imgBuffer;
    /**
     * Index of the next packet to send, which also equals the packets sent so far. While it is 0,
     * writeBytes sends nothing.
     */
    private long count;
    private ProgressHUD progressHUD;
    /**
     * Cleared only after a successful transfer, so the music keeps playing when the activity
     * closes.
     */
    private boolean isNeedStopSound;
    private CustomTimer mCustomTimer;
    private CustomTimer timeoutTimer;
    private ModelDataHelper modelDataHelper;
    private ModelInfo mModelInfo;
    private WaveControlPannel waveControlPannel;
    private boolean isMaleDevice;

    public WirelessActivity() {
        super();
        currentIntensity = 0;
        updateCount = 0;
        isNeedStopSound = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        stopMusicAndModel();
        // Views must exist before playModelInfo, because playback writes to the navigation bar,
        // display and wave panel.
        initViews();
        Intent intent = getIntent();
        ModelInfo modelInfo = (ModelInfo) intent.getSerializableExtra("model_info");
        if (modelInfo != null) {
            mModelInfo = modelInfo;
            playModelInfo(modelInfo);
        }
        // Routes device replies to receiveBytes and write completions to writeBytes until
        // onDestroy removes the listener.
        BluetoothControl.getInstance().addBTListener(this);
        SpeechRecognizeManager.getInstance().endSpeech();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        // 初始化导航栏
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        navigationBar.updateUIForTransparent();
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                // onDestroy calls releaseRes again, so the stop command and music stop can be
                // issued twice on this path.
                releaseRes();
                WirelessActivity.this.finish();
            }

            @Override
            public void rightButtonClick(View button) {
            }
        };

        // 初始化空气压力表
        displayView = findViewById(R.id.display_view);
        displayView.setShapeType(1);

        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        waveControlPannel = findViewById(R.id.wave_control_pannel);
        waveControlPannel.setVisibility(View.VISIBLE);
        waveControlPannel.setShowSlider(false);
    }

    private void setupTimer() {
        // stopTimer nulls the field, so the check below creates a fresh timer each time. The
        // identity check in the callback ignores ticks from any older timer.
        stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(20, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    private void stopTimer() {
        if (this.mCustomTimer != null) {
            this.mCustomTimer.stopTimer();
            this.mCustomTimer = null;
        }
    }

    private void timeReach() {
        ALog.d("playnow timer", "going");
        updateCount++;
        // Once every stepCount ticks a new point is read and drawn; the ticks in between draw
        // currentIntensity.
        if (updateCount >= stepCount) {
            updateCount = 0;
            float intensity = 0;
            if (playPointIndex < playPoints.size()) {
                String pointValue = playPoints.get(playPointIndex);
                intensity = Float.parseFloat(pointValue);
                playPointIndex += 1;
                ALog.d("point", "intensity:" + intensity);
            } else {
                // After the last point the model restarts from point 0 and music, and this tick
                // draws 0.
                playModelFinished();
            }
            displayView.addValue(intensity);
        } else {
            displayView.addValue(currentIntensity);
        }
    }

    private void sendCommandWithIntensity(int model, float intensity) {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            // Scales 0..1 to a percentage and clamps it: 0.456 gives 45, 1.3 gives 100, and -0.2
            // gives 0.
            int newIntensity = Math.max(0, Math.min(100, (int)(intensity * 100)));
            BluetoothControl.getInstance().sendPumpAndIntenstiy(model, newIntensity);
        }
    }

    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            currentIntensity = -1;
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRes();
        BluetoothControl.getInstance().removeBTListener();
    }

    /**
     * Stops the playback timer without nulling it, then stops the device and, unless a transfer
     * succeeded, the music.
     */
    private void releaseRes() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
        if (isNeedStopSound) {
            MusicBackgroundPlayer.getInstance().stop();
        }
    }

    // 从model里获取脉冲强度数据
    private List<String> getPointsByModel(ModelInfo modelInfo) {
        ModelDataHelper dataHelper = new ModelDataHelper(this, modelInfo.fileName);
        // Reads every stored intensity, starting at index 0 with no upper bound.
        List<String> points = dataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        return points;
    }

    // 开始播放场景
    private void playModelInfo(ModelInfo modelInfo) {
        setupTimer();
        displayView.setShapeType(modelInfo.shapeType);
        playIndex = 0;
        playPointIndex = 0;
        // Points are strings, parsed to floats one at a time in timeReach.
        playPoints = getPointsByModel(modelInfo);
        // 设置标题
        String title = String.format("%s:%s", getString(R.string.ren_wu_bao), modelInfo.name);
        navigationBar.setTitle(title);

        // Starting at stepCount makes the first tick reach the threshold, so the first point is
        // drawn immediately.
        updateCount = stepCount;

        waveControlPannel.setModelInfo(modelInfo);

        MusicBackgroundPlayer.getInstance().setContext(this);
        MusicBackgroundPlayer.getInstance().playWithResId(modelInfo.getResMusicId());
    }

    private void playModelFinished() {
        playModelInfo(mModelInfo);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == sendBtn.getId()) {
            showInputAlert();
        }
    }

    /**
     * Frames of 16 or more bytes carry the header bytes -86 and 1, a command at index 2 and a
     * status at index 3. Command 5 with status 17 sends packet 0 and raises count to 1, which arms
     * writeBytes. A single byte 0x11 is ignored, 0x88 completes the transfer, and -1 fails it.
     */
    @Override
    public void receiveBytes(byte[] values) {
        if (values.length >= 16) {
            byte tag1 = values[0];
            byte tag2 = values[1];
            if (tag1 == -86 && tag2 == 1) {
                byte cmd = values[2];
                byte status = values[3];
                if (cmd == 5/*调用图片*/) {
                    if (status == 17/*确认调用*/) {
                        byte[] sendBytes = getImageBytes();
                        BluetoothControl.getInstance().sendImage(sendBytes);
                        count++;
                        ALog.d("sending", "count:" + count);
                    } else if (status == -1) {
                        ALog.d("sending", "error11:" + status);
                        // 传输数据不正确
                        sendImageFailed();
                    }
                }
            }
        } else if (values.length == 1) {
            byte status = values[0];
            if (status == 0x11) {
                // 接收到可以开始发送数据
            } else if (status == (byte) 0x88) {
                // 发送成功
                ALog.d("sending", "finish:" + status);
                // Command 6 is sent with the same slot before the activity closes.
                BluetoothControl.getInstance().sendPumpCmd(6/*调用图片*/, imgPosition);
                sendImageSuccess();
            } else if (status == (byte) -1) {
                ALog.d("sending", "error:" + status);
                // 传输数据不正确
                sendImageFailed();
            }
        }
    }

    /**
     * Each write callback restarts the timeout. At count 284 sending stops, but the timeout keeps
     * being restarted until the device replies 0x88 or the timer fires.
     */
    @Override
    public void writeBytes(byte[] values) {
        if (count > 0) {
            startTimeoutTimer();
            if (count >= 284/*图片总包数*/) {
                return;
            }
            byte[] sendBytes = getImageBytes();
            BluetoothControl.getInstance().sendImage(sendBytes);
            count++;
            updateProgress();
            ALog.d("sending", "count:" + count);
        }
    }

    private void updateProgress() {
        float totalCount = 284;
        // Fraction of the 284 packets sent; for example, count 142 gives 0.5.
        float progressValue = count / totalCount;
        if (progressHUD!=null) {
            progressHUD.setProgress(progressValue);
        }
    }

    @Override
    public void connectedDeviceWithState(boolean isConnectedDevice, int connectedState) {

    }

    @Override
    public void updateGranted(boolean isGranted) {

    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> deviceInfoList) {

    }

    /**
     * Clears the transfer state, then broadcasts the slot index and model to listeners of the
     * thumbnail notification and closes the activity.
     */
    private void sendImageSuccess() {
        stopTimeoutTimer();
        count = 0;
        imgBytes = null;
        imgBuffer = null;
        if (progressHUD!=null) {
            progressHUD.dismiss();
            progressHUD = null;
        }
        isNeedStopSound = false;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("kChangeModelThumbNotification");
        intent.putExtra("index", imgPosition);
        intent.putExtra("model_info", mModelInfo);
        broadcastManager.sendBroadcast(intent);
        this.finish();
    }

    /**
     * Resets count and buffers so a new attempt starts at packet 0; the activity stays open.
     */
    private void sendImageFailed() {
        stopTimeoutTimer();
        count = 0;
        imgBytes = null;
        imgBuffer = null;
        if (progressHUD!=null) {
            progressHUD.dismiss();
            progressHUD = null;
        }
        Toast.makeText(this, getString(R.string.Seding_image_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * The 480-byte buffer is allocated once and zeroed before each packet is copied in.
     */
    private void resetSendBytes() {
        if (imgBuffer == null) {
            int maxByteCount = 480;
            imgBuffer = new byte[maxByteCount];
        }
        int byteCount = imgBuffer.length;
        for (int i=0;i<byteCount;++i) {
            imgBuffer[i] = 0;
        }
    }

    private byte[] getImageBytes() {
        resetSendBytes();
        // Packet n covers bytes n*480 to n*480+479; for example, count 2 copies bytes 960 to 1439.
        // Sending all 284 packets needs at least 136320 bytes in imgBytes. The same buffer array
        // is returned on every call.
        int start = (int) (count * 480L);
        for (int i=0;i<480;i+=2) {
            int index = start + i;
            imgBuffer[i] = imgBytes[index];
            imgBuffer[i + 1] = imgBytes[index+1];
        }
        return imgBuffer;
    }

    private void showProgressDialog() {
        progressHUD = new ProgressHUD(this, R.style.ActivityMenuTheme);
        progressHUD.show();
    }

    private void showInputAlert() {
        NameInputDialog dialog = new NameInputDialog();
        dialog.showDialog(this);
        dialog.setTitle(getString(R.string.Seting_image_position));
        dialog.setTip(getString(R.string.Input_position));
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.textOutputListener = this;
    }

    @Override
    public void didOutputText(String text) {
        // Converts the user's 1-based entry to 0-based, so 3 becomes 2. parseInt throws on empty
        // or non-numeric text.
        imgPosition = Integer.parseInt(text) - 1;

        Bitmap bitmap = waveControlPannel.getBitmap();
        if (bitmap != null) {
            bitmap = BmpHelper.resizeBitmap(bitmap);
            // The bitmap is resized and turned 180 degrees before it is converted to bytes.
            bitmap = BitmapUtils.rotatingImage(bitmap, 180);
            imgBytes = BmpHelper.getBytesFromBitmap(bitmap);
            int byteCount = imgBytes.length;
            // count is reset so writeBytes stays idle until receiveBytes handles the device's
            // confirmation of command 5.
            count = 0;
            BluetoothControl.getInstance().sendPumpCmd(5/*调用图片*/, imgPosition);
            showProgressDialog();
        }
    }

    /**
     * One instance is kept and restarted on every call, so the timeout is measured from the latest
     * write callback.
     */
    private void startTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.stopTimer();
        }
        if (timeoutTimer == null) {
            timeoutTimer = new CustomTimer(3000, false);
            timeoutTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (timeoutTimer == timer) {
                        timeoutReach();
                    }
                }
            };
        }
        timeoutTimer.startTimer(true);
    }

    private void stopTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.stopTimer();
            timeoutTimer = null;
        }
    }

    /**
     * A timeout ends the transfer the same way as an error reply from the device.
     */
    private void timeoutReach() {
        sendImageFailed();
    }
}
