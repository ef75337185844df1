package com.galvavex.eczadolabi

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.CloudSync
import com.galvavex.eczadolabi.data.DoseLog
import com.galvavex.eczadolabi.data.EczaDao
import com.galvavex.eczadolabi.data.EczaDatabase
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen
import com.galvavex.eczadolabi.data.newCid
import com.galvavex.eczadolabi.data.seedIfEmpty
import com.galvavex.eczadolabi.data.tryTakeDose
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HouseholdTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** Another phone: its own preferences and its own database. */
    private class Phone(private val prefix: String) : ContextWrapper(app) {
        val db = Room.inMemoryDatabaseBuilder(app, EczaDatabase::class.java).build()
        val dao: EczaDao = db.dao()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val cloud = CloudSync(this, dao, scope)
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$prefix-$name", mode)
    }

    private val phones = mutableListOf<Phone>()
    private fun phone() = Phone("phone${phones.size}").also { phones += it }

    @After fun tearDown() {
        phones.forEach { runBlocking { it.cloud.leaveHousehold(); it.scope.coroutineContext.job.cancelAndJoin() }; it.db.close() }
        resetDatabase()
    }

    private fun eventually(condition: suspend () -> Boolean) = runBlocking { withTimeout(10_000) { while (!condition()) delay(20) } }
    private fun codeField() = rule.onNode(hasSetTextAction() and hasText("6 haneli kod"))
    private fun household(code: String) =
        runBlocking { FirebaseFirestore.getInstance().collection("households").document(code).get().await() }

    @Test fun createdHouseholdShowsItsEightCharacterCode() {
        launchCabinet(rule)
        rule.click("🏠 Ev")
        rule.click("🏠  Ev oluştur")
        rule.waitForText("✓ Ev kuruldu · kod: ", substring = true)
        val code = prefs().getString("householdId", null)!!
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{8}")))
        rule.onNodeWithText("EV KODU").assertExists()
        rule.onNodeWithText(code).assertExists()
        assertTrue(household(code).exists())
    }

    @Test fun joiningNeedsFourCharactersAndAKnownCode() {
        val other = phone()
        val code = runBlocking { other.cloud.createHousehold().getOrThrow() }
        val scenario = launchCabinet(rule)
        rule.click("🏠 Ev")
        codeField().performTextInput(code.take(3))
        rule.click("Kodu gir")
        rule.onNodeWithText("Kodu gir").assertExists()

        codeField().performTextReplacement("QQQQ2222")
        rule.click("Eve katıl")
        rule.waitForText("Bu kodla ev bulunamadı.")

        rule.click("🏠 Ev")
        codeField().performTextReplacement(code.lowercase())
        rule.click("Eve katıl")
        rule.waitForText("✓ Eve katıldın")
        assertEquals(code, prefs().getString("householdId", null))
        rule.click("🏠 Ev ✓")
        rule.onNodeWithText(code).assertExists()
        // The household now holds this phone's sample rows too, and a person added later.
        eventually { other.dao.allPersons().size == 3 }
        rule.finish(scenario.viewModel().addPerson("Bebek", "#2E96E6"))
        eventually { other.dao.allPersons().any { it.name == "Bebek" } }
    }

    @Test fun leavingKeepsTheLocalRows() {
        launchCabinet(rule)
        rule.click("🏠 Ev")
        rule.click("🏠  Ev oluştur")
        rule.waitForText("✓ Ev kuruldu · kod: ", substring = true)
        rule.click("Evden çık (bu telefon)")
        rule.waitForText("Evden çıkıldı (bu telefonda yerel kaldı).")
        assertEquals(null, prefs().getString("householdId", null))
        rule.click("🏠 Ev")
        rule.onNodeWithText("🏠  Ev oluştur").assertExists()
        assertEquals(10, runBlocking { dao().allMedicines().size })
    }

    @Test fun twoPhonesShareEveryKindOfRowBothWays() {
        val (a, b) = phone() to phone()
        runBlocking { seedIfEmpty(a.dao) }
        val code = runBlocking { a.cloud.createHousehold().getOrThrow() }
        runBlocking { b.cloud.joinHousehold(code).getOrThrow() }
        eventually {  b.dao.allPersons().size == 3 && b.dao.allMedicines().size == 10 && b.dao.allRegimens().size == 9 }

        // The first phone keeps its own rows as they were.
        assertEquals(1L, runBlocking { a.dao.allMedicines().minOf { it.id } })
        assertEquals(9, runBlocking { a.dao.allRegimens().size })

        // Added on B: a person with a medicine of their own, a plan, an intake and a measurement.
        val p = Person(name = "Bebek", colorHex = "#2E96E6", cid = newCid()).let { it.copy(id = runBlocking { b.dao.insertPerson(it) }) }
        b.cloud.pushPerson(p)
        eventually { a.dao.personByCid(p.cid) != null }
        val m = Medicine(name = "Calpol", shared = false, ownerId = p.id, have = 100.0, full = 150.0, cid = newCid())
            .let { it.copy(id = runBlocking { b.dao.insertMedicine(it) }) }
        b.cloud.pushMedicine(m)
        eventually { a.dao.medicineByCid(m.cid)?.ownerId == a.dao.personByCid(p.cid)!!.id }
        val r = Regimen(medicineId = m.id, personId = p.id, timesCsv = "10:00", cid = newCid()).let { it.copy(id = runBlocking { b.dao.insertRegimen(it) }) }
        val l = DoseLog(medicineId = m.id, personId = p.id, takenAt = 42L, amount = 5.0, cid = newCid())
        val bm = BodyMetric(personId = p.id, takenAt = 7L, weightKg = 9.5, cid = newCid())
        runBlocking { b.dao.insertLog(l); b.dao.insertMetric(bm) }
        b.cloud.pushRegimen(r); b.cloud.pushLog(l); b.cloud.pushMetric(bm)
        eventually { a.dao.regimenByCid(r.cid)?.timesCsv == "10:00" && a.dao.logByCid(l.cid)?.amount == 5.0 && a.dao.metricByCid(bm.cid)?.weightKg == 9.5 }

        // Deleted on A: they go from B too.
        runBlocking {
            a.dao.deleteRegimenByCid(r.cid); a.cloud.deleteRegimenCloud(r)
            a.dao.deleteMetricByCid(bm.cid); a.cloud.deleteMetricCloud(bm)
            a.dao.deleteMedicineByCid(m.cid); a.cloud.deleteMedicineCloud(m)
            a.dao.deletePersonByCid(p.cid); a.cloud.deletePersonCloud(p)
        }
        eventually {
            b.dao.regimenByCid(r.cid) == null && b.dao.metricByCid(bm.cid) == null &&
                b.dao.medicineByCid(m.cid) == null && b.dao.personByCid(p.cid) == null
        }
        assertEquals(listOf(3, 10, 9), runBlocking { listOf(b.dao.allPersons().size, b.dao.allMedicines().size, b.dao.allRegimens().size) })
    }

    @Test fun doseTakenFromANotificationReachesTheOtherPhone() {
        val (a, b) = phone() to phone()
        runBlocking { seedIfEmpty(a.dao) }
        val code = runBlocking { a.cloud.createHousehold().getOrThrow() }
        runBlocking { b.cloud.joinHousehold(code).getOrThrow() }
        eventually { b.dao.allRegimens().size == 9 }
        val atorlip = runBlocking { a.dao.allMedicines().first { it.name == "Atorlip 20 mg" } }
        val ali = runBlocking { a.dao.allPersons().first { it.name == "Ali" } }
        runBlocking { tryTakeDose(a.dao, atorlip.id, ali.id); CloudSync.pushTakenDose(a, a.dao, atorlip.id, ali.id) }
        eventually {
            b.dao.medicineByCid(atorlip.cid)?.have == 8.0 &&
                b.dao.allLogs().singleOrNull()?.personId == b.dao.personByCid(ali.cid)?.id
        }
    }
}
