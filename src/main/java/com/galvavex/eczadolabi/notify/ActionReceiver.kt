/*
 * Handles the buttons on a dose notification, which it always dismisses first. TAKEN tries the
 * dose through tryTakeDose on an IO coroutine, shows a separate warning when the dose is blocked
 * and pushes an allowed dose with CloudSync. SNOOZE sends the reminder's extras back to
 * AlarmReceiver ten minutes later.
 */
package com.galvavex.eczadolabi.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.galvavex.eczadolabi.data.CloudSync
import com.galvavex.eczadolabi.data.EczaDatabase
import com.galvavex.eczadolabi.data.TakeResult
import com.galvavex.eczadolabi.data.tryTakeDose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val notifId = intent.getIntExtra(EX_NOTIF, 0)
        NotificationManagerCompat.from(ctx).cancel(notifId)
        when (intent.action) {
            ACTION_TAKEN -> {
                val medId = intent.getLongExtra(EX_MED, 0L)
                // A value of -1 means there is no person, and it becomes null for both tryTakeDose
                // and CloudSync.
                val personId = intent.getLongExtra(EX_PERSON, -1L)
                val name = intent.getStringExtra(EX_NAME) ?: "İlaç"
                val who = intent.getStringExtra(EX_WHO) ?: ""
                // goAsync keeps the broadcast alive while the coroutine runs, and finish in the
                // finally block releases it even if the database work throws.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val dao = EczaDatabase.get(ctx).dao()
                        val result = tryTakeDose(
                            dao, medId, if (personId < 0) null else personId
                        )
                        // Warn if over limit or too early
                        val warn = when (result) {
                            is TakeResult.TooEarly ->
                                "⛔ $who · $name alınmadı — en az ${result.hoursLeft} saat sonra"
                            is TakeResult.DailyLimit ->
                                "⛔ $who · $name alınmadı — günlük sınır doldu (${result.max})"
                            else -> null
                        }
                        // The id notifId*10+7 keeps the warning apart from the dose reminder; for
                        // example, notifId 4 gives 47.
                        warn?.let { Notifier.showWarning(ctx, notifId * 10 + 7, it) }
                        // Only an allowed dose is pushed, and NoMed leads to neither a warning nor
                        // a sync.
                        if (result is TakeResult.Allowed) {
                            // Sync failures are ignored
                            runCatching {
                                CloudSync.pushTakenDose(ctx, dao, medId, if (personId < 0) null else personId)
                            }
                        }
                    } finally { pending.finish() }
                }
            }
            ACTION_SNOOZE -> {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // No EX_HOUR is added here, so AlarmReceiver shows the snoozed reminder once and
                // does not set up a daily alarm from it.
                val i = Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_ALARM)
                    .putExtra(EX_NOTIF, notifId)
                    .putExtra(EX_MED, intent.getLongExtra(EX_MED, 0L))
                    .putExtra(EX_PERSON, intent.getLongExtra(EX_PERSON, -1L))
                    .putExtra(EX_NAME, intent.getStringExtra(EX_NAME))
                    .putExtra(EX_LINE, intent.getStringExtra(EX_LINE))
                    .putExtra(EX_WHO, intent.getStringExtra(EX_WHO))
                    .putExtra(EX_STEP, intent.getDoubleExtra(EX_STEP, 1.0))
                // Request code notifId*10+3 differs from the daily alarm's code notifId, so
                // snoozing does not replace the daily PendingIntent.
                val pi = PendingIntent.getBroadcast(ctx, notifId * 10 + 3, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                // It fires once, 600,000 ms from now, and is still allowed to fire while the
                // device is idle.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60_000L, pi)
            }
        }
    }
}
