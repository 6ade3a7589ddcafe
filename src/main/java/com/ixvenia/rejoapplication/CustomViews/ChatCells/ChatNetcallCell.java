/*
 * Shows a finished audio or video call message. updateMessage reads the attachment's JSON for the
 * call type and the first recorded duration, picks one of four icons by call type and message
 * direction, and writes a localized prefix followed by the formatted duration.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatCells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatNetcallCell extends ConstraintLayout {
    private ImageView logoIV;
    private TextView durationTV;


    public ChatNetcallCell(Context context) {
        super(context);
        initViews(context);
    }

    public ChatNetcallCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatNetcallCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

    }

    /**
     * Child views are found on the first bind and cached for rebinds.
     */
    public void updateMessage(IMMessage message) {
        if (logoIV == null) {
            logoIV = findViewById(R.id.type_logo);
        }

        if (durationTV == null) {
            durationTV = findViewById(R.id.chat_content_text);
        }
        MsgDirectionEnum directionEnum = message.getDirect();
        MsgAttachment msgAttachment = message.getAttachment();
        String jsonString = msgAttachment.toJson(false);
        int duration = 0;
        int type = 0;
        // Parse failures are swallowed, so type and duration keep what was read before the
        // failure, starting from 0; an attachment with a type but an empty durations array shows
        // duration 0.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            type = jsonObject.getInt("type");
            // durations
            JSONArray durationArray = jsonObject.getJSONArray("durations");
            if (durationArray.length() > 0) {
                JSONObject obj = (JSONObject) durationArray.get(0);
                duration = obj.getInt("duration");
            }
        } catch (Exception e) {
        }
        // Any type that ChannelType does not map to AUDIO, including the 0 left by a failed parse,
        // gets a video icon.
        ChannelType channelType = ChannelType.retrieveType(type);
        if (channelType == ChannelType.AUDIO) {
            if (directionEnum == MsgDirectionEnum.Out) {
                logoIV.setImageResource(R.mipmap.audio_net_call_sender);
            } else {
                logoIV.setImageResource(R.mipmap.audio_net_call_receiver);
            }
        } else {
            if (directionEnum == MsgDirectionEnum.Out) {
                logoIV.setImageResource(R.mipmap.video_net_call_sender);
            } else {
                logoIV.setImageResource(R.mipmap.video_net_call_receiver);
            }
        }
        // The prefix string and the duration are joined with no separator between them.
        String durationString = this.getContext().getString(R.string.On_call_duration)+ TimeUtil.timeStringByDuration(duration);
        durationTV.setText(durationString);
    }
}
