/*
 * Keeps the app running as a foreground service with a low-importance notification while the
 * screen is recorded. Each start creates the channel and calls startForeground; from Android 10
 * the call also names the media-projection service type.
 */
package fi.raltevan.albelia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs in the foreground while the screen is recorded: Android 10 and later allow screen capture
 * only while a foreground service of the media-projection type runs. It binds nothing.
 */
public class MediaService extends Service {
    private static final String CHANNEL_ID = "MediaService";
    /**
     * Foreground notification ids must be nonzero. Every start reuses 1, so the same notification
     * is replaced rather than added.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so repeated starts
        // still leave one.
        notificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen recording")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the system kills the process, the service is not recreated unless something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
