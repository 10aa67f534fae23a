/*
 * Keeps one notification up to date with a progress bar. createNotification must run first,
 * because it fetches the manager and builds the builder that progressUpdate and completed use.
 * Calling either of those first throws a NullPointerException. All three calls post to or cancel
 * the same fixed id, so each update replaces the notification in place rather than adding a new
 * one.
 */
package app.lorvivex.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Progress notification for the picture downloads (downloadTask): created in onPreExecute,
 * updated with each published percentage and removed when the batch ends.
 */
public class NotificationHelper {

    /**
     * Fixed id, so every notify overwrites the same entry and cancel removes it. Two helpers alive
     * at once would share that one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "app.lorvivex.download";

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Kept between calls so progressUpdate only changes the progress and text of the builder
     * already set up.
     */
    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context context) {

        mContext = context;
    }

    public void createNotification() {

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id
            // already exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Descargas", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }

        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Descargando imágenes")
                .setContentText("0%")
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void progressUpdate(int percentageComplete) {

        // The value is not clamped against the maximum of 100. For example, 45 draws the bar at
        // 45/100 and the text "45%".
        mBuilder.setProgress(100, percentageComplete, false)
                .setContentText(percentageComplete + "%");

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void completed() {

        // Only the posted notification goes. The builder and manager stay, so a later
        // progressUpdate would post it again.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
