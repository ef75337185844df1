/*
 * Builds the app's notifications on a single high-importance channel. showDose posts a reminder
 * whose tap opens MainActivity and whose two buttons send TAKEN or SNOOZE broadcasts, carrying the
 * dose's extras, to ActionReceiver. showWarning posts a plain text notice. Both make sure the
 * channel exists first, and both drop a SecurityException from posting.
 */
package com.galvavex.eczadolabi.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.galvavex.eczadolabi.MainActivity

object Notifier {
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is missing, so later calls skip creating it.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "İlaç vakti", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "İlaç alma hatırlatmaları"
                enableVibration(true)
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun showDose(ctx: Context, notifId: Int, medId: Long, personId: Long,
                 name: String, line: String, who: String, step: Double) {
        ensureChannel(ctx)
        // Using notifId as the request code keeps each reminder's tap intent separate.
        val open = PendingIntent.getActivity(ctx, notifId,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Request codes notifId*10+1 and notifId*10+2 stop TAKEN and SNOOZE from overwriting each
        // other's extras, or those of other reminders, under UPDATE_CURRENT; for example, notifId
        // 4 gives 41 and 42.
        val taken = PendingIntent.getBroadcast(ctx, notifId * 10 + 1,
            Intent(ctx, ActionReceiver::class.java).setAction(ACTION_TAKEN)
                .putExtra(EX_NOTIF, notifId).putExtra(EX_MED, medId)
                .putExtra(EX_PERSON, personId).putExtra(EX_NAME, name)
                .putExtra(EX_WHO, who).putExtra(EX_STEP, step),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Unlike TAKEN, this intent also carries EX_LINE, so the snoozed reminder can show the
        // same text again.
        val snooze = PendingIntent.getBroadcast(ctx, notifId * 10 + 2,
            Intent(ctx, ActionReceiver::class.java).setAction(ACTION_SNOOZE)
                .putExtra(EX_NOTIF, notifId).putExtra(EX_MED, medId)
                .putExtra(EX_PERSON, personId).putExtra(EX_NAME, name)
                .putExtra(EX_LINE, line).putExtra(EX_WHO, who).putExtra(EX_STEP, step),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("İlaç vakti · $who")
            .setContentText("$name · $line")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, "⏰ 10 dk ertele", snooze)
            .addAction(0, "✓ Aldım", taken)
            .build()
        // A SecurityException, thrown when posting is not allowed, is dropped, so the reminder is
        // simply not shown.
        try { NotificationManagerCompat.from(ctx).notify(notifId, notif) } catch (_: SecurityException) {}
    }
    // Short warning when a dose is blocked (too early / daily limit reached)
    fun showWarning(ctx: Context, notifId: Int, text: String) {
        ensureChannel(ctx)
        // It has no content intent and no action buttons, so it only informs.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Fazla/erken alım engellendi")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        try { NotificationManagerCompat.from(ctx).notify(notifId, notif) } catch (_: SecurityException) {}
    }
}
