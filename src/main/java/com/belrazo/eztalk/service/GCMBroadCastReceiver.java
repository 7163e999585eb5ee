/*
 * Filters incoming push broadcasts before any work is done. Delivery stops when push is disabled
 * in preferences, when no login token is stored, when no current user id is stored, or when the
 * decoded sender id equals the current user. Messages that pass are forwarded to GCMIntentService,
 * which is also given this context for its later preference and system-service lookups.
 */
package com.belrazo.eztalk.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.common.ChatCommonHelper;

import app.security.Logger;

import app.util.StringCodec;

public class GCMBroadCastReceiver extends BroadcastReceiver {

    /**
     * 수신된 메세지 처리
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent){
        Logger.debug("GCMBroadCastReceiver : {" + ChatCommonHelper.bundleToString(intent.getExtras()) + "}");

        String token = ChatCommonHelper.getPref(context, "loginToken", "");

        boolean pushEnable = ChatCommonHelper.getPref(context, "pushenable", true);
        if(pushEnable == false) {
            return;
        }

        if (token != null && !token.isEmpty()) {
            String curUserId = ChatCommonHelper.getPref(context, "curUserId", "");
            String curCompId = ChatCommonHelper.getPref(context, "curCompId", "");


            String targetUserId = intent.getStringExtra("user_id");
            String targetCompId = intent.getStringExtra("comp_id");

            // The sender id arrives encoded and is decoded before it is compared with the stored
            // user id; the company id is decoded only for logging.
            if(targetUserId != null) {
                targetUserId = StringCodec.decode(targetUserId);
            }

            // 디버깅 용도
            Logger.debug("TARGET COMP ID : " + (targetCompId != null ? StringCodec.decode(targetCompId) : targetCompId) + " | USER COMPID : " + curCompId);
            Logger.debug("TARGET SENDER USER ID : " + targetUserId + " | userId : " + curUserId);

            // 로그인 하지 않았다면 push 기능 처리 안되도록 구현
            if(curUserId == null || curUserId.isEmpty()) {
                return;
            }

            // 본인이 보낸 메세지는 처리하지 않는다
            if(curUserId.equals(targetUserId)) {
                return;
            }

            GCMIntentService.runIntentInService(context, intent);
            GCMIntentService.setAppContext(context);
            // Reports success for an ordered broadcast once the service start has been requested.
            setResult(Activity.RESULT_OK, null, null);
        }
	}
}
