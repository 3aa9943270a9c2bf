/*
 * Builds a notification with the given title and text, the app's small icon and tap-to-dismiss,
 * then posts it through the system NotificationManager. On Android 8.0 and later the builder needs
 * a channel, so each call first registers the "lock" channel, named after the app, and builds
 * against it.
 */
package tw.com.velvetor.KFLock.Helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import tw.com.velvetor.KFLock.R;

// Posts the app's system notifications.
public class NotificationHelper {
    private static final String CHANNEL_ID = "lock";
    /**
     * Pre-incremented before each notify, so ids start at 1 and each call posts a separate
     * notification instead of replacing the last one.
     */
    private static int sNotificationId = 0;

    public static void showNotification(String title, String message, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        manager.notify(++sNotificationId, builder.build());
    }
}
