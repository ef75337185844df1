/*
 * Checks tryTakeDose and the pure helpers daysLeft, ingredientConflicts and shiftTime against an
 * in-memory Room database. setUp inserts a person, a medicine with the given stock and an optional
 * regimen built from their ids, and returns the id pair.
 */
package com.galvavex.eczadolabi.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.ui.daysLeft
import com.galvavex.eczadolabi.ui.ingredientConflicts
import com.galvavex.eczadolabi.ui.shiftTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DosingRulesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own empty in-memory
     * database, which close shuts afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), EczaDatabase::class.java).build()
    private val dao = db.dao()
    private val hour = 3_600_000L

    @After fun close() = db.close()

    /**
     * reg receives the medicine id and the person id and may return null to leave the medicine
     * without a plan.
     */
    private fun setUp(reg: (Long, Long) -> Regimen?, have: Double = 10.0) = runBlocking {
        val p = dao.insertPerson(Person(name = "Ali", colorHex = "#000000"))
        val m = dao.insertMedicine(Medicine(name = "Parol", have = have, full = 20.0))
        reg(m, p)?.let { dao.insertRegimen(it) }
        m to p
    }

    @Test fun minGapAndDailyCapRefuseBeforeAnythingIsWritten() = runBlocking {
        val (m, p) = setUp({ m, p -> Regimen(medicineId = m, personId = p, prn = true, dosePerIntake = 2.0, minGapHours = 6, maxPerDay = 2) })
        // The last dose was 4 h 1 min ago, leaving 1 h 59 min of the 6-hour gap, and the refusal
        // carries 2.
        dao.insertLog(DoseLog(medicineId = m, personId = p, takenAt = System.currentTimeMillis() - 4 * hour - 60_000, amount = 2.0))
        assertEquals(TakeResult.TooEarly(2), tryTakeDose(dao, m, p))

        // The blank entry between the commas does not count as a time: two logs today hit
        // DailyLimit(2). The stock stays at 10 and only those three logs exist, so a refusal
        // writes nothing.
        val (m2, p2) = setUp({ m, p -> Regimen(medicineId = m, personId = p, timesCsv = "08:00, ,20:00", minGapHours = 0) })
        repeat(2) { dao.insertLog(DoseLog(medicineId = m2, personId = p2, takenAt = startOfDayMillis(), amount = 1.0)) }
        assertEquals(TakeResult.DailyLimit(2), tryTakeDose(dao, m2, p2))
        assertEquals(10.0, dao.medicineById(m2)!!.have, 0.0)
        assertEquals(3, dao.allLogs().size)
    }

    @Test fun withoutPersonOrRegimenTheStockStillFallsToNoLessThanZero() = runBlocking {
        val (m, _) = setUp({ _, _ -> null }, have = 0.5)
        // With no person the take is still allowed and writes no log; stock 0.5 ends at 0.0, not
        // below zero.
        assertEquals(TakeResult.Allowed(0.0), tryTakeDose(dao, m, null))
        assertTrue(dao.allLogs().isEmpty())

        val (m2, p2) = setUp({ m, p -> Regimen(medicineId = m, personId = p, timesCsv = "09:00", dosePerIntake = 1.5) })
        // A dose of 1.5 takes 10 down to 8.5 and is logged as 1.5; an unknown medicine id gives
        // NoMed.
        assertEquals(TakeResult.Allowed(8.5), tryTakeDose(dao, m2, p2))
        assertEquals(1.5, dao.lastLog(m2, p2)!!.amount, 0.0)
        assertEquals(TakeResult.NoMed, tryTakeDose(dao, 999, p2))
    }

    @Test fun daysLeftComesFromThePlanElseFromRecentIntakes() {
        val med = Medicine(id = 1, name = "Parol", have = 10.0, full = 20.0)
        val plan = listOf(
            Regimen(medicineId = 1, personId = 1, timesCsv = "08:00,14:00,20:00"),
            Regimen(medicineId = 1, personId = 2, prn = true, dosePerIntake = 5.0),
        )
        // 10 units over three timed doses a day give 3 days.
        assertEquals(3, daysLeft(med, plan, emptyList()))
        val now = System.currentTimeMillis()
        val logs = listOf(DoseLog(medicineId = 1, personId = 1, takenAt = now - 48 * hour, amount = 2.0),
            DoseLog(medicineId = 1, personId = 1, takenAt = now - 20 * 24 * hour, amount = 9.0))
        // With only the as-needed plan, the estimate comes from the logs (10 days); with no logs,
        // or with an empty stock, there is no estimate.
        assertEquals(10, daysLeft(med, plan.drop(1), logs))
        assertNull(daysLeft(med, plan.drop(1), emptyList()))
        assertNull(daysLeft(med.copy(have = 0.0), plan, logs))
    }

    /**
     * Ingredients are compared after trimming and lower-casing, and the medicine itself is
     * skipped, so only Minoset matches. Turkish İ lower-cases to i, and an empty ingredient
     * matches nothing.
     */
    @Test fun ingredientConflictsIgnoreCaseAndSpacesTheTurkishWay() {
        val parol = Medicine(id = 1, name = "Parol", ingredient = "PARASETAMOL ")
        val others = listOf(parol, Medicine(id = 2, name = "Minoset", ingredient = "parasetamol"),
            Medicine(id = 3, name = "Majezik", ingredient = "flurbiprofen"))
        assertEquals(listOf("Minoset"), ingredientConflicts(parol, others).map { it.name })
        assertTrue(ingredientConflicts(Medicine(id = 4, name = "X", ingredient = "İYOT"), listOf(Medicine(id = 5, name = "Y", ingredient = "iyot"))).isNotEmpty())
        assertTrue(ingredientConflicts(parol.copy(ingredient = ""), others).isEmpty())
    }

    @Test fun shiftTimeWrapsAroundMidnight() {
        assertEquals("23:45", shiftTime("00:15", -30))
        assertEquals("00:15", shiftTime("23:45", 30))
        // An unreadable time still yields a valid clock time: 09:30 after adding 30 minutes.
        assertEquals("09:30", shiftTime("x", 30))
    }
}
