/*
 * Creates the app's two notification channels and posts alerts to them. Every alert opens
 * MainActivity when tapped, and each gets a new id so it never replaces an earlier one. Emergency
 * alerts are also alarm-category, full-screen, ongoing and insistent, and they carry a tag so that
 * clearEmergencyAlerts can cancel them and leave every other alert in place. On Android O and
 * later, ensureChannels has to run before postAlert, because Android does not show a notification
 * posted to a channel that does not exist.
 */
package com.company.AJAQUA;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import androidx.core.app.NotificationCompat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 앱 알림 채널과 비상 알림. Firebase 푸시 수신 자체는 여기 없고(재구성하지 않음),
 * 앱 코드가 부르는 정적 멤버만 둔다.
 */
public class AjaquaFirebaseMessagingService {

    /**
     * The emergency channel plays the default alarm sound with alarm usage and vibrates; the info
     * channel keeps the system defaults.
     */
    static final String CH_EMG = "aj_aqua_ato_emergency";
    static final String CH_INFO = "aj_aqua_info";
    /** Emergency notifications carry this tag, so clearEmergencyAlerts cancels only them. */
    private static final String TAG_EMG = "aj_aqua_emergency";
    /**
     * Each post takes the next id, starting at 1000. The AtomicInteger means posts from different
     * threads still get distinct ids.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    public static void ensureChannels(Context ctx) {
        // Below Android O there are no channels, so the channel ids given to the builder are
        // ignored and nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel emg = new NotificationChannel(CH_EMG, "ATO 비상 알림", NotificationManager.IMPORTANCE_HIGH);
        emg.enableVibration(true);
        emg.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        nm.createNotificationChannel(emg);
        nm.createNotificationChannel(new NotificationChannel(CH_INFO, "AJ AQUA 알림", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void postAlert(Context ctx, String title, String body, String channelId, boolean emergency) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all alerts share one PendingIntent.
        // FLAG_IMMUTABLE satisfies the mutability flag Android 12 and later require.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true);
        if (emergency) {
            b.setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(pi, true)
                .setOngoing(true);
        }
        Notification n = b.build();
        // FLAG_INSISTENT is set on the built notification's flags and makes the sound repeat until
        // the alert is cancelled or opened.
        if (emergency) n.flags |= Notification.FLAG_INSISTENT;
        // Non-emergency alerts get a null tag, which is why clearEmergencyAlerts never matches
        // them.
        nm.notify(emergency ? TAG_EMG : null, nextId.getAndIncrement(), n);
    }

    public static void clearEmergencyAlerts(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // The cancel has to pass the tag, because cancel(id) alone only matches untagged
            // notifications.
            if (TAG_EMG.equals(sbn.getTag())) nm.cancel(sbn.getTag(), sbn.getId());
        }
    }
}
