/*
 * Handles the broadcast sent when a chat notification is dismissed. For the dismiss_notification
 * action it calls cancelNotiSummary and then removeRoomBadge for the room named in the ROOMID
 * extra. Any exception, including one from a null action, is only logged.
 */
package com.belrazo.eztalk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.common.ChatCommonHelper;

import app.security.Logger;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    /**
     * 노티피케이션 삭제된경우의 리시버
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            Logger.debug("NotificationDeleteReceiver!");
            if(intent != null && intent.getAction().equals("dismiss_notification")) {
                // A missing extra gives a null room id, which is passed on to removeRoomBadge
                // unchanged.
                String roomId = intent.getStringExtra("ROOMID");

                Logger.debug("NotificationDeleteReceiver ROOMID : " + roomId);

                ChatCommonHelper.cancelNotiSummary(context);
                ChatCommonHelper.removeRoomBadge(context, roomId);
            }
        }
        catch(Exception e) {
            Logger.debug("NotificationDeleteReceiver ERROR : " + e.toString());
        }
    }
}
