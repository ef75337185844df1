/*
 * Checks medicine reminders through Robolectric's shadow AlarmManager and NotificationManager.
 * Launching the seeded cabinet arms nine daily alarms, with none for Parol. Which alarms are armed
 * depends on the selfCid pref, and saving a plan re-arms that medicine's times. fireAtorlip fires
 * the Atorlip alarm and returns its single notification. The tests then check the notification's
 * text, its re-arming, its taken action and its snooze action. Alarm intents carry the medicine
 * name, the person and the hour as extras, which the helpers read back.
 */
package com.galvavex.eczadolabi

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.data.Regimen
import com.galvavex.eczadolabi.notify.CHANNEL_ID
import com.galvavex.eczadolabi.notify.EX_HOUR
import com.galvavex.eczadolabi.notify.EX_NAME
import com.galvavex.eczadolabi.notify.EX_WHO
import com.galvavex.eczadolabi.notify.Scheduler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun alarms() = am.scheduledAlarms
    /**
     * Reads a string extra from the intent saved inside the alarm's PendingIntent.
     */
    private fun ScheduledAlarm.extra(key: String) = shadowOf(operation).savedIntent.getStringExtra(key)
    /**
     * Idles the Compose rule on every poll so work queued on the main looper runs, waiting up to
     * 10 seconds.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** The app started, its nine planned times armed; Atorlip's 21:00 alarm fired. */
    private fun fireAtorlip(): Notification {
        launchCabinet(rule)
        until { alarms().size == 9 }
        am.fireAlarm(alarms().first { it.extra(EX_NAME) == "Atorlip 20 mg" })
        until { nm.activeNotifications.isNotEmpty() }
        return nm.activeNotifications.single().notification
    }

    @Test fun startAndSavedPlansArmDailyAlarmsForSelfAndPhonelessPersons() {
        assertNotNull(nm.getNotificationChannel(CHANNEL_ID))
        val vm = launchCabinet(rule).viewModel()
        until { alarms().size == 9 }
        assertFalse(alarms().any { it.extra(EX_NAME) == "Parol 500 mg" })

        val ali = person("Ali")
        // Making Ali the self person and rescheduling leaves six alarms, all for Ali or Dede.
        prefs().edit().putString("selfCid", ali.cid).commit()
        Scheduler.reschedule(app)
        until { alarms().size == 6 && alarms().map { it.extra(EX_WHO) }.toSet() == setOf("Ali", "Dede") }

        // The new Ali plan for Atorlip replaces its single 21:00 time with 07:00 and 19:00, so six
        // alarms become 6 − 1 + 2 = 7.
        rule.finish(vm.saveRegimen(Regimen(medicineId = medicine("Atorlip 20 mg").id, personId = ali.id, timesCsv = "07:00,19:00")))
        until { alarms().size == 7 }
        val atorlip = alarms().filter { it.extra(EX_NAME) == "Atorlip 20 mg" }.map { it.triggerAtTime }.toSet()
        assertEquals(setOf(Scheduler.nextMillis(7, 0), Scheduler.nextMillis(19, 0)), atorlip)
    }

    @Test fun firedAlarmShowsTheDoseAndRearmsForTheNextDay() {
        val n = fireAtorlip()
        assertEquals("İlaç vakti · Ali", title(n))
        assertEquals("Atorlip 20 mg · 1 tablet · 21:00", text(n))
        assertEquals(listOf("⏰ 10 dk ertele", "✓ Aldım"), n.actions.map { it.title.toString() })
        // After firing, exactly one Atorlip alarm remains, set for the next 21:00.
        assertEquals(listOf(Scheduler.nextMillis(21, 0)), alarms().filter { it.extra(EX_NAME) == "Atorlip 20 mg" }.map { it.triggerAtTime })
    }

    @Test fun takenActionTakesTheDoseOnceAndThenWarns() {
        val n = fireAtorlip()
        // The second action, Aldım, takes one tablet (Atorlip goes from 9 to 8), writes one log
        // and clears the notification.
        n.actions[1].actionIntent.send()
        until { medicine("Atorlip 20 mg").have == 8.0 }
        until { nm.activeNotifications.isEmpty() }
        assertEquals(1, runBlocking { dao().allLogs().size })

        // Sending the same action again is refused by the 6-hour gap: a warning notification
        // appears and the stock stays at 8.
        n.actions[1].actionIntent.send()
        until { nm.activeNotifications.isNotEmpty() }
        val warning = nm.activeNotifications.single().notification
        assertEquals("Fazla/erken alım engellendi", title(warning))
        assertEquals("⛔ Ali · Atorlip 20 mg alınmadı — en az 6 saat sonra", text(warning))
        assertEquals(8.0, medicine("Atorlip 20 mg").have, 0.0)
    }

    @Test fun snoozeShowsTheDoseAgainTenMinutesLaterWithoutRearming() {
        val n = fireAtorlip()
        val before = alarms().size
        val now = System.currentTimeMillis()
        n.actions[0].actionIntent.send()
        until { alarms().size == before + 1 }
        // The snooze alarm is the one without an EX_HOUR extra (the read defaults to −1); it is
        // due about 600 000 ms from now, with 5 seconds of slack.
        val snooze = alarms().single { shadowOf(it.operation).savedIntent.getIntExtra(EX_HOUR, -1) < 0 }
        assertTrue(snooze.triggerAtTime - now in 600_000L..605_000L)

        // Clearing the notifications first means the wait below can only be satisfied by the
        // snoozed reminder.
        nm.cancelAll()
        am.fireAlarm(snooze)
        until { nm.activeNotifications.isNotEmpty() }
        assertEquals("İlaç vakti · Ali", title(nm.activeNotifications.single().notification))
        // Firing the snooze shows the dose again but adds no daily alarm, so the count falls back
        // to its earlier value.
        assertEquals(before, alarms().size)
    }
}
