/*
 * Home-screen panel that loops a video from the app's raw resources behind a device connection
 * status, a web button and a reconnect button. The video starts when the view is built and is
 * restarted by its completion listener; start, pause and updateActivityResume let the host match
 * its own lifecycle. updateConnectedUI switches the indicator dots, the status text and the web
 * button, and records the state that onClick checks. Taps become calls on the public listener
 * field, which may be left null.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;

public class HomeVideoView extends FrameLayout implements View.OnClickListener {

    private VideoView videoView;
    private View pointOff, pointOn, reconnectBtn;
    private TextView statusTV;
    private ImageView webBtn;
    public HomeVideoListener listener;
    /**
     * Last value passed to updateConnectedUI; null until the first call.
     */
    private Boolean isConnected;

    public HomeVideoView(Context context) {
        super(context);
        initViews(context);
    }

    public HomeVideoView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public HomeVideoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_home_video, null);
        addView(view);

        // Combines the package name and the raw resource id into a resource URI so VideoView can
        // open the bundled file.
        String pathUrl = "android.resource://" + context.getPackageName() + "/" + R.raw.video2;
        videoView = view.findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(pathUrl));
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting the same player each time it completes makes the video loop with no
                // end.
                mediaPlayer.start();
            }
        });

        pointOff = view.findViewById(R.id.point_off);
        pointOn = view.findViewById(R.id.point_on);
        statusTV = view.findViewById(R.id.status_label);
        webBtn = view.findViewById(R.id.web_btn);
        reconnectBtn = view.findViewById(R.id.reconnect_btn);

        pointOff.setOnClickListener(this);
        pointOn.setOnClickListener(this);
        statusTV.setOnClickListener(this);
        webBtn.setOnClickListener(this);
        reconnectBtn.setOnClickListener(this);
        videoView.setOnClickListener(this);

    }

    public void updateActivityResume(){
        videoView.start();
    }

    public void updateConnectedUI(boolean isConnected) {
        Context context = ContextVal.getContext();

        if (isConnected) {
            // INVISIBLE rather than GONE keeps each hidden view's space, so the layout does not
            // shift when the state changes.
            pointOff.setVisibility(INVISIBLE);
            pointOn.setVisibility(VISIBLE);
            statusTV.setText(context.getString(R.string.Connected_device));
            webBtn.setVisibility(VISIBLE);
        } else {
            pointOff.setVisibility(VISIBLE);
            pointOn.setVisibility(INVISIBLE);
            statusTV.setText(context.getString(R.string.Unconnect_device));
            webBtn.setVisibility(INVISIBLE);
        }

        this.isConnected = isConnected;
    }

    @Override
    public void onClick(View view) {

        // The status label and both dots only ask for a connection while disconnected; once
        // connected, tapping them does nothing.
        if (statusTV.getId() == view.getId() ||
                pointOff.getId() == view.getId() ||
                pointOn.getId() == view.getId()) {
            if (!this.isConnected) {
                if (this.listener != null) {
                    listener.connectDeviceBtnClick();
                }
            }
        } else if (webBtn.getId() == view.getId() || videoView.getId() == view.getId()) {
            // The video itself acts as a second web button and fires even while the web button is
            // hidden.
            if (this.listener != null) {
                listener.webBtnClick();
            }
        } else if (reconnectBtn.getId() == view.getId()) {
            // The reconnect button asks for a connection in either state.
            if (this.listener != null) {
                listener.connectDeviceBtnClick();
            }
        }
    }

    public void pause(){

        if(this.videoView != null){
            this.videoView.pause();
        }
    }

    public void start(){

        if(this.videoView != null){
            this.videoView.start();
        }
    }

    public interface HomeVideoListener {
        void connectDeviceBtnClick();

        void webBtnClick();
    }
}
