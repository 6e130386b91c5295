package com.torsavo.pass.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

/**
 * Posts one progress notification under a fixed id. Each showProgress call replaces the previous
 * notification, and cancel removes it.
 */
public class NotificationHelper extends ContextWrapper {

    private static final int NOTIFICATION_ID = 0x00;
    private static String channelId = "MYPass_Notification_Channel";

    private NotificationManager notificationManager;

    private String title;
    private String ticker;

    public NotificationHelper(Context base, String title, String ticker) {
        super(base);
        // On API 26+ a notification without a registered channel is not shown, so the channel is
        // created here before any showProgress call. Reusing the same channel id each time keeps
        // one channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TORSAVO), importance);
            String description = LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TORSAVO_SLOGAN); // 渠道描述
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(true);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
        this.title = title;
        this.ticker = ticker;

    }

    public void showProgress(int progress) {
        // The localized text is a format pattern that takes the progress as its only argument.
        String text = String.format(Locale.getDefault(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP_DOWNLOAD_ING), progress);
        Notification notification;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, channelId);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(text);
            builder.setSmallIcon(this.getApplicationInfo().icon);
            // The maximum is fixed at 100, so progress acts as a percentage: 45 fills the bar to
            // 45%. Values outside 0–100 are not clamped here.
            builder.setProgress(100, progress, false);
            builder.setAutoCancel(true);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            notification = builder.build();
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 26 there are no channels, so these builders take no channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(text);
            builder.setSmallIcon(this.getApplicationInfo().icon);
            builder.setProgress(100, progress, false);
            builder.setAutoCancel(true);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(text);
            builder.setSmallIcon(this.getApplicationInfo().icon);
            builder.setProgress(100, progress, false);
            builder.setAutoCancel(true);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            notification = builder.build();
        }
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }

    public void cancel() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    /**
     * Fetched lazily and cached. The constructor calls this on API 26+ before title and ticker are
     * set.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
