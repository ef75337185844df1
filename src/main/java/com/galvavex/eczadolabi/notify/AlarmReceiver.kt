/*
 * Runs at a dose time. It shows the dose notification from the intent's extras and, when the
 * intent carries an hour, re-arms the same intent through Scheduler.setDaily.
 */
package com.galvavex.eczadolabi.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val notifId = intent.getIntExtra(EX_NOTIF, 0)
        val medId = intent.getLongExtra(EX_MED, 0L)
        val name = intent.getStringExtra(EX_NAME) ?: "İlaç"
        val line = intent.getStringExtra(EX_LINE) ?: ""
        val who = intent.getStringExtra(EX_WHO) ?: ""
        val step = intent.getDoubleExtra(EX_STEP, 1.0)
        val personId = intent.getLongExtra(EX_PERSON, -1L)
        Notifier.showDose(ctx, notifId, medId, personId, name, line, who, step)
        // Schedule the next day
        val h = intent.getIntExtra(EX_HOUR, -1)
        val mn = intent.getIntExtra(EX_MIN, 0)
        // Intents without EX_HOUR, such as snoozes, read -1 here and are not re-armed.
        if (h >= 0) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The same request code and intent match the alarm that just fired, so UPDATE_CURRENT
            // reuses it instead of adding another.
            val pi = PendingIntent.getBroadcast(ctx, notifId, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            Scheduler.setDaily(am, pi, h, mn)
        }
    }
}
