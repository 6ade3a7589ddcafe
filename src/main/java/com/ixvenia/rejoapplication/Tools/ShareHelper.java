/*
 * Shares a link to the signed-in user's page through the WX SDK. shareLinkWX puts the user id and
 * a fresh nonce into the share URL and wraps it as a web page message with a localized title, a
 * description and a logo thumbnail. It then picks the target scene, registers the app and sends
 * the request.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.R;

import java.util.UUID;

public class ShareHelper {
    public static void shareLinkWX(final Context fromView,int sceneType){

        // The nonce is recomputed for every share from a random UUID passed through
        // StringRegx.md5, so two shares of the same account carry different URLs.
        final String nonceStr = StringRegx.md5(UUID.randomUUID().toString());
        final String userId  = AccountManager.getInstance().getUserInfo(fromView).userId;
        final String shareUrl = "https://share.example/api/common/index.html?account=" +  userId + "&nonceStr="+nonceStr;
        final String sendText = fromView.getString(R.string.Send_share_url);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = sendText;
        msg.description = fromView.getString(R.string.enjoy);
        Bitmap thumb = BitmapFactory.decodeResource(fromView.getResources(), R.drawable.logo_120);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds tags this request as its transaction value.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 0 sends to a single chat session; any other value posts to the timeline.
        if(sceneType == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        IWXAPI wxApi = WXAPIFactory.createWXAPI(fromView, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(req);
    }

    public static void shareLinkFB(final Context fromView){
    }
}
