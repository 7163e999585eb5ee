/*
 * Builds and posts a chat-message notification for one room. The constructor reads preferences to
 * form the channel ids and works out this room's badge count from a JSON object kept in
 * preferences. run broadcasts the room id. On Android O and later it then removes unrelated
 * channels and makes sure the message channel exists with high importance. Finally it builds the
 * tap and dismiss PendingIntents and posts the notification tagged with the room id.
 * summaryChannelId is static and is overwritten by every new instance, so all instances share its
 * latest value.
 */
package app.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.chat.common.ChatCommonHelper;
import app.security.Logger;

import com.belrazo.eztalk.EZTalkSplashActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.service.NotificationDeleteReceiver;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class PushNotifier implements Runnable {
    private Context context;
    private String roomId;
    private String userName;
    private String messageText;
    /**
     * Used as the request code of both the tap and the dismiss PendingIntent; with
     * FLAG_CANCEL_CURRENT, an earlier matching PendingIntent with the same code is cancelled and
     * replaced.
     */
    private int requestCode = -1;
    private String roomTitle;
    /**
     * The same group key is set on every notification built here, so the system groups them
     * together.
     */
    private String groupKey;
    private String messageChannelId;
    public static String summaryChannelId;
    private String channelName;
    private String channelDescription;
    private String appPackage;
    private String appName;
    /**
     * Total unread count across rooms, handed to ChatCommonHelper.updateBadgeCount in run.
     */
    private int unreadTotal = 0;
    /**
     * This room's stored count plus one. It is shown as the notification number when the launcher
     * badge update reports false.
     */
    private int badgeCount = 0;
    /**
     * Maps room id to the last stored count, parsed from the "badge_count_room" preference.
     */
    private JSONObject badgeJson = null;

    public PushNotifier(Context context, String roomId, String userName, String messageText, int requestCode, String roomTitle, int unreadTotal) {
        this.context = context;
        this.appName = (String) context.getText(R.string.app_name);
        this.appPackage = "com.belrazo.eztalk";
        this.roomId = roomId;
        this.userName = userName;
        this.messageText = messageText;
        this.requestCode = requestCode;
        this.roomTitle = roomTitle;
        this.unreadTotal = unreadTotal;
        this.groupKey = "group_key_new_message";
        // Both channel ids are the preference value with a fixed prefix. The message channel
        // changes only when newMessageChannelId writes a new timestamp to that preference.
        summaryChannelId = this.buildSummaryChannelId();
        this.messageChannelId = this.buildMessageChannelId();
        this.channelName = this.context.getString(R.string.notification_channel_title);
        this.channelDescription = this.context.getString(R.string.notification_channel_content);

        Logger.debug("GCMToastNorification : mRoomID : "+roomId +" / mUserName : " + userName + " / mMessage : "+ messageText +" / mRoomTitle : " + roomTitle+ " | unreadCnt_total : "+unreadTotal);

        try {
            // For example, a stored {"r1":2} with roomId "r1" gives badgeCount 3, and a room with
            // no entry gives 1.
            badgeJson = new JSONObject(ChatCommonHelper.getPref(context, "badge_count_room", "{}"));
            if (badgeJson.has(roomId)) {
                badgeCount = badgeJson.getInt(roomId) + 1;
            } else {
                badgeCount = 1;
            }
        } catch (Exception e) {
            // If parsing or reading fails, the stored map is reset to an empty object and counting
            // restarts at 1 with an empty in-memory map.
            Logger.logWithCaller("unreadCountJson : " + e);
            ChatCommonHelper.putPref(context, "badge_count_room", "{}");
            badgeCount = 1;
            badgeJson = new JSONObject();
        }
    }

    /**
     * Writes the current time, to the millisecond, into the channel preference and returns the id
     * built from it. Later instances then pick up the same new id through buildMessageChannelId.
     */
    private String newMessageChannelId() {
        ChatCommonHelper.putPref(context, "key_channel_message", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()));
        return "message_TAG_" + ChatCommonHelper.getPref(context, "key_channel_message", "");
    }

    @Override
    public void run() {
        try {
            ActivityManager activityManager;
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getRunningAppProcesses();

            // Announces the room id in a broadcast before the notification is built. It is skipped
            // when there is no room id.
            if(!TextUtils.isEmpty(roomId))
            {
                Intent intent = new Intent();
                intent.setAction("ACTION_PUSH_DATA_CONTAINER");
                intent.putExtra("ACTION_INTENT_PUSH_DATA_CONTAINER_ROOMID", roomId);
                context.sendBroadcast(intent);
            }
            //-- Notification 처리

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.debug("IS OREO");
                // Deletes every channel except the summary channel, the current message channel
                // and "FILE_DOWNLOAD". This removes message channels left behind under older
                // timestamp ids.
                List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : notificationChannels) {
                    String id = channel.getId();
                    if(!id.equals(summaryChannelId) && !id.equals(messageChannelId) && !id.equals("FILE_DOWNLOAD")) {
                        notificationManager.deleteNotificationChannel(id);
                    }
                }

                // A missing channel is created with high importance, vibration, lights and private
                // lock-screen visibility.
                notificationChannel = notificationManager.getNotificationChannel(messageChannelId);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(messageChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(channelDescription);
                    notificationChannel.enableVibration(true);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                    notificationManager.createNotificationChannel(notificationChannel);
                } else if (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                    // Recreate the channel under a new id with high importance, keeping the old channel's settings
                    String deleteChannelId = messageChannelId;
                    // An app cannot raise a channel's importance after creation, so a new id is
                    // needed. The old id is kept so that channel can be deleted once its
                    // replacement exists.
                    messageChannelId = newMessageChannelId();
                    NotificationChannel newChannel = new NotificationChannel(messageChannelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    newChannel.setDescription(channelDescription);
                    newChannel.enableVibration(notificationChannel.shouldVibrate());
                    newChannel.enableLights(notificationChannel.shouldShowLights());
                    newChannel.setLightColor(notificationChannel.getLightColor());
                    newChannel.setLockscreenVisibility(notificationChannel.getLockscreenVisibility());
                    newChannel.setVibrationPattern(notificationChannel.getVibrationPattern());
                    newChannel.setShowBadge(notificationChannel.canShowBadge());
                    newChannel.setSound(notificationChannel.getSound(), notificationChannel.getAudioAttributes());

                    notificationManager.createNotificationChannel(newChannel);
                    // Deletion comes after the new channel is created, so there is always a
                    // message channel.
                    notificationManager.deleteNotificationChannel(deleteChannelId);
                }
            }

            int flag;
            // From Android 12, every PendingIntent must declare its mutability, so FLAG_IMMUTABLE
            // is added there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }else{
                flag = PendingIntent.FLAG_CANCEL_CURRENT;
            }
            Intent contentIntent = new Intent(context, EZTalkSplashActivity.class);
            //Intent.FLAG_ACTIVITY_CLEAR_TOP로 액티비티 위 레이어를 종료함
            Logger.debug("INPUT EXTRA : ROOMID | " + roomId+ " | " + Build.VERSION.SDK_INT);
            contentIntent.putExtra("ROOMID", roomId);
            // With CLEAR_TOP and SINGLE_TOP, an existing splash activity instance is reused and
            // the activities above it are closed, instead of a new copy being stacked.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.putExtra("chatMode", 2);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, contentIntent, flag);
            Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
            deleteIntent.setAction("dismiss_notification");
            deleteIntent.putExtra("ROOMID", roomId);
            // Sharing the request code with the tap intent does not collide, because one is an
            // activity PendingIntent and the other is a broadcast.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, requestCode, deleteIntent, flag);

            // Must follow the channel block, because messageChannelId may have been replaced
            // there.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, messageChannelId);
            builder.setTicker(messageText)
                    .setContentTitle(userName)
                    .setContentText(messageText)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) //-- 소리 & 진동 설정, 설정을 따라감
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher)) //-- 우측 아이콘 지정해줄 수 있다.
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(messageText))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setGroup(groupKey)
                    .setDeleteIntent(deletePendingIntent);

            if(!TextUtils.isEmpty(roomTitle))
                builder.setSubText(roomTitle);

            Logger.debug("FCM NOTIFICATION unreadCnt_total : "+unreadTotal+ " | "+badgeCount);
            // When the badge update returns false on O and later, the per-room count becomes the
            // notification number and is saved back. For example, a stored 2 is shown as 3 and 3
            // is stored. When it returns true, the stored count is left unchanged.
            boolean updatedBadge = ChatCommonHelper.updateBadgeCount(context, unreadTotal);

            if(!updatedBadge){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setNumber(badgeCount);

                    if (badgeJson != null) {
                        badgeJson.put(roomId, badgeCount);
                        ChatCommonHelper.putPref(context, "badge_count_room", badgeJson.toString());
                    }
                }
            }
            // Tag roomId with id 0 means a new message for the same room replaces that room's
            // previous notification instead of adding another.
            notificationManager.notify(roomId, 0, builder.build());
        } catch (Exception e) {
            // Any failure in run is only logged, and no notification is posted.
            Logger.debug("FCM NOTIFICATION ERROR "+e.toString());

        }

    }

    /**
     * An unset preference yields the bare prefix "message_TAG_".
     */
    private String buildMessageChannelId() {
        return "message_TAG_" + ChatCommonHelper.getPref(context, "key_channel_message", "");
    }
    private String buildSummaryChannelId() {
        return "summary_TAG_" + ChatCommonHelper.getPref(context, "key_channel_summary", "");
    }
}
