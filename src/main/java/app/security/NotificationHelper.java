/*
 * Shows a file-download progress notification on a low-importance channel. createNotification must
 * run first, since it creates the managers, builder and id, and the other methods do nothing until
 * it has. updateProgress throttles updates to one per 3000 ms, complete swaps the text for a
 * finished message and removes the bar, and cancel removes the notification. The class extends
 * Activity but works through the context passed in rather than itself.
 */
package app.security;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrazo.eztalk.R;

/**
 * File download notification helper class
 */

public class NotificationHelper extends Activity {
    private final String TAG = "NotificationHelper";
    private int notificationId = 1; // initial value; replaced by an id from idFromTime
    private final String channelId = "FILE_DOWNLOAD";

    private Context context;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NotificationManagerCompat compatManager;

    private long lastUpdateTime;
    /**
     * Minimum gap between posted notification updates, shared by updateProgress and complete.
     */
    private final long minIntervalMillis = 3000;
    private String title;
    private int iconRes;
    private String fileName;

    /**
     * Hashes the decimal text of the timestamp into an int id, so helpers created in different
     * milliseconds usually get different ids.
     */
    private int idFromTime(long time) {
        return String.valueOf(time).hashCode();
    }

    public NotificationHelper(Context context, String fileName) {
        this.context = context;
        this.title = context.getString(R.string.splash_download);
        this.iconRes = R.drawable.noti_icon;
        this.fileName = fileName;
    }

    public void cancel() {
        if (builder != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public void complete(final PendingIntent pendingIntent) {
        if (builder != null) {
            Logger.debug("NOTIFICATION_ID COMPLATE : " + notificationId);
            String msg = context.getString(R.string.chat_file_download_ok);
            String message = String.format(msg, fileName);

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }
            builder.setContentText(message);
            builder.setProgress(0, 0, false);

            // The elapsed time since the last post sets the wait: if the last update was 1000 ms
            // ago, the final post waits 2000 ms; past 3000 ms it runs at once.
            long updateTime = System.currentTimeMillis() - lastUpdateTime;
            this.lastUpdateTime = updateTime;

            long delay = updateTime <= minIntervalMillis ? minIntervalMillis - updateTime : 0;
            // The final notify runs later on the main thread, so complete returns before the
            // notification changes.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    compatManager.notify(notificationId, builder.build());
                }
            }, delay);

        }
    }

    public int createNotification() {
        Logger.debug("NotificationHelper createNotification : " + fileName);
        notificationId = idFromTime(System.currentTimeMillis());

        String msg = context.getString(R.string.chat_file_download_ing);
        String message = String.format(msg, fileName);


        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        compatManager = NotificationManagerCompat.from(context);
        builder = new NotificationCompat.Builder(context, channelId);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.debug("IS OREO");
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is recreated when missing or when its importance is above low, so
            // download updates stay silent.
            if (channel == null || channel.getImportance() > NotificationManager.IMPORTANCE_LOW) {
                channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(title);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        builder.setContentTitle(title);
        builder.setContentText(message);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(bitmap);
        builder.setSmallIcon(iconRes);
        builder.setAutoCancel(true);
        // Starts with an indeterminate bar until updateProgress supplies a percentage out of 100.
        builder.setProgress(100, 0, true);
        compatManager.notify(notificationId, builder.build());
        lastUpdateTime = System.currentTimeMillis();
        return notificationId;
    }

    public void updateProgress(int length) {
        // Updates closer than 3000 ms to the previous post are dropped, not queued, so only some
        // percentages are shown.
        if (builder != null && System.currentTimeMillis() - lastUpdateTime > minIntervalMillis) {
            Logger.debug("NotificationHelper progressUpdate : " + length);
            builder.setProgress(100, length, false);
            compatManager.notify(notificationId, builder.build());
            lastUpdateTime = System.currentTimeMillis();
        }
    }
}
