/*
 * Schedules medication reminder alarms for the active regimens stored in the database. reschedule
 * loads regimens and persons on an IO coroutine. It cancels every regimen's alarm slots first,
 * then builds one broadcast PendingIntent for each listed time and passes it to setDaily, which
 * gets the trigger time from nextMillis. Request codes are derived from the regimen id and the
 * time's index, so cancel can rebuild the same codes and find the scheduled intents.
 */
package com.galvavex.eczadolabi.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.galvavex.eczadolabi.data.EczaDatabase
import com.galvavex.eczadolabi.data.Regimen
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Günlük saat tekrarlı alarm kurar. */
object Scheduler {

    private const val MAX_TIMES = 10 // bir regimen için üst sınır (id tabanlı aralık)

    fun reschedule(ctx: Context) {
        val dao = EczaDatabase.get(ctx).dao()
        CoroutineScope(Dispatchers.IO).launch {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val regimens = dao.activeRegimens()
            val persons = dao.allPersons()
            val personById = persons.associateBy { it.id }
            val selfCid = ctx.getSharedPreferences("ecza", Context.MODE_PRIVATE)
                .getString("selfCid", null)
            // Stays null when no selfCid is stored or no person's non-empty cid matches it, and
            // then every non-PRN regimen gets alarms.
            val selfId = personById.values.firstOrNull { it.cid.isNotEmpty() && it.cid == selfCid }?.id
            // All slots are cleared before any are set, so a time removed from timesCsv leaves no
            // stale alarm.
            for (r in regimens) cancel(ctx, r)
            for (r in regimens) {
                if (r.prn) continue // ihtiyaç halinde ilaca saatlik alarm kurulmaz
                // Cihazın sahibi biliniyorsa yalnız onun ve telefonu olmayan kişilerin alarmı kurulur
                if (selfId != null && r.personId != selfId) {
                    val p = personById[r.personId]
                    if (p == null || p.hasPhone) continue
                }
                val ilac = dao.medicineById(r.medicineId) ?: continue
                val kim = personById[r.personId]?.name ?: ""
                val dose = r.dosePerIntake
                // Blank entries are dropped before indexing, so "08:00, ,20:30" gives indices 0
                // and 1.
                val saatler = r.timesCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                saatler.forEachIndexed { i, saat ->
                    if (i >= MAX_TIMES) return@forEachIndexed
                    // An entry without a numeric hour is skipped, but it still uses up its index.
                    val hour = saat.substringBefore(":").toIntOrNull() ?: return@forEachIndexed
                    // A missing minute, or one that is not a number, falls back to 0.
                    val minute = saat.substringAfter(":", "").toIntOrNull() ?: 0
                    // Regimen id 7 at index 2 gives request code 72.
                    val notifId = r.id.toInt() * MAX_TIMES + i
                    // A dose of 1.5 with unit "tablet" at "08:00" gives "1.5 tablet · 08:00".
                    val satir = "${dose(ilac.unit, r.dosePerIntake)} · $saat"
                    val intent = Intent(ctx, AlarmReceiver::class.java)
                        .setAction(ACTION_ALARM)
                        .putExtra(EX_NOTIF, notifId)
                        .putExtra(EX_MED, ilac.id)
                        .putExtra(EX_PERSON, r.personId)
                        .putExtra(EX_NAME, ilac.name)
                        .putExtra(EX_LINE, satir)
                        .putExtra(EX_WHO, kim)
                        .putExtra(EX_HOUR, hour)
                        .putExtra(EX_MIN, minute)
                        .putExtra(EX_STEP, dose)
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same
                    // code and action.
                    val pi = PendingIntent.getBroadcast(ctx, notifId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    setDaily(am, pi, hour, minute)
                }
            }
        }
    }

    /**
     * Intent matching ignores extras, so an intent carrying only the action finds each scheduled
     * slot; FLAG_NO_CREATE returns null for empty slots.
     */
    fun cancel(ctx: Context, reg: Regimen) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (i in 0 until MAX_TIMES) {
            val notifId = reg.id.toInt() * MAX_TIMES + i
            val intent = Intent(ctx, AlarmReceiver::class.java)
                .setAction(ACTION_ALARM)
            val pi = PendingIntent.getBroadcast(ctx, notifId, intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            if (pi != null) { am.cancel(pi); pi.cancel() }
        }
    }

    fun dose(unit: String, v: Double): String {
        // 2.0 gives "2" and 0.5 gives "0.5".
        val s = if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
        return "$s $unit"
    }

    fun nextMillis(hour: Int, min: Int): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, min)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        // A time that is already past or exactly now moves to tomorrow, so 08:00 requested at
        // 09:00 fires the next day.
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DATE, 1)
        return c.timeInMillis
    }

    fun setDaily(am: AlarmManager, pi: PendingIntent, hour: Int, min: Int) {
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMillis(hour, min), pi)
        } catch (se: SecurityException) {
            am.set(AlarmManager.RTC_WAKEUP, nextMillis(hour, min), pi)
        }
    }
}
