/*
 * Drives the cabinet app under Robolectric and checks five things: the seeded sample household,
 * the dose rules behind taking a medicine, the regimen editor, adding, editing and deleting
 * people, and the weight and height profile. Each test enters through launchCabinet, which presets
 * the prefs past the disclaimer and profile and waits until the nine sample regimens exist.
 * tearDown then resets the database singleton so the next test seeds from scratch. UI steps go
 * through the click and waitForText helpers, while assertions read the database directly with
 * dao() inside runBlocking. View-model actions return a Job, and finish polls it until it
 * completes.
 */
package com.galvavex.eczadolabi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.DoseLog
import com.galvavex.eczadolabi.data.startOfDayMillis
import com.galvavex.eczadolabi.ui.regimenSummary
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PeopleAndPlansTest {
    /**
     * An empty rule is enough because launchApp starts the activities itself; the rule only finds
     * nodes and idles the main looper.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * resetDatabase closes the launched scenarios and clears the database and view-model factory
     * statics, so each test gets a fresh seed.
     */
    @After fun tearDown() = resetDatabase()

    /**
     * Returns persons, medicines and regimens in that order, so counts()[0] is the person count
     * and counts()[2] the regimen count.
     */
    private fun counts() = runBlocking { listOf(dao().allPersons().size, dao().allMedicines().size, dao().allRegimens().size) }

    @Test fun sampleHouseholdIsSeededOnceOnFirstOpen() {
        // The first scenario is closed and a second launch follows; the counts staying at 3, 10
        // and 9 show that opening again does not seed a second time.
        launchCabinet(rule).close()
        assertEquals(listOf(3, 10, 9), counts())
        assertEquals(listOf("Ali", "Ayşe", "Dede"), runBlocking { dao().allPersons().sortedBy { it.sort }.map { it.name } })
        launchCabinet(rule)
        assertEquals(listOf(3, 10, 9), counts())
    }

    @Test fun takeDoseLowersStockOrRefusesWithTheRule() {
        val vm = launchCabinet(rule).viewModel()
        // One take leaves Parol at 2.0, and a log of 2.0 appears under Ali, the person the action
        // is recorded for.
        rule.finish(vm.takeDose(medicine("Parol 500 mg")))
        assertEquals(2.0, medicine("Parol 500 mg").have, 0.0)
        assertEquals(2.0, runBlocking { dao().lastLog(medicine("Parol 500 mg").id, person("Ali").id)!!.amount }, 0.0)
        // An immediate second take is refused by the minimum gap, and the stock stays at 2.0
        // because nothing is written.
        rule.finish(vm.takeDose(medicine("Parol 500 mg")))
        assertTrue(vm.message.value!!.text.startsWith("⛔ Çok erken!"))
        assertEquals(2.0, medicine("Parol 500 mg").have, 0.0)

        val atorlip = medicine("Atorlip 20 mg")
        // Setting minGapHours to 0 takes the gap rule out of play, and one log dated at the start
        // of today is enough for the refusal to come from the daily limit; the stock stays at 9.0.
        runBlocking {
            dao().updateRegimen(dao().regimenFor(atorlip.id, person("Ali").id)!!.copy(minGapHours = 0))
            dao().insertLog(DoseLog(medicineId = atorlip.id, personId = person("Ali").id, takenAt = startOfDayMillis(), amount = 1.0))
        }
        rule.finish(vm.takeDose(atorlip))
        assertTrue(vm.message.value!!.text.startsWith("⛔ Günlük sınır doldu"))
        assertEquals(9.0, medicine("Atorlip 20 mg").have, 0.0)
    }

    @Test fun regimenBuilderSavesOnePlanPerMedicineAndPerson() {
        launchCabinet(rule)
        rule.click("Minoset 500 mg")
        // Minoset has no plan for Ali yet, so this opens a new one; choosing Gerekince saves an
        // as-needed plan whose summary shows the defaults of 1 tablet, a 6-hour gap and at most 3
        // a day.
        rule.click("Henüz girilmedi — aşağıdan ekle")
        rule.click("✎ Talimatı düzenle")
        rule.click("Gerekince")
        rule.click("Kaydet")
        rule.waitForText("Gerekince · 1 tablet · arada en az 6 saat · günde en çok 3")
        val first = runBlocking { dao().regimenFor(medicine("Minoset 500 mg").id, person("Ali").id)!! }
        assertTrue(first.prn)

        // Editing the same plan must update it in place: the id is unchanged and the regimen count
        // goes from the nine seeded plans to 10, not 11.
        rule.click("✎ Talimatı düzenle")
        rule.click("Günde 3")
        rule.click("Yemekle")
        rule.click("10 gün")
        rule.click("Kaydet")
        rule.waitForText("Günde 3 kez · 1 tablet · yemekle · 10 gün")
        val edited = runBlocking { dao().regimenFor(medicine("Minoset 500 mg").id, person("Ali").id)!! }
        assertEquals(first.id, edited.id)
        assertEquals(10, counts()[2])
        // Choosing Günde 3 fills in three fixed times and clears prn.
        assertEquals("08:00,14:00,20:00", edited.timesCsv)
        assertFalse(edited.prn)
        // regimenSummary, called outside the UI, produces the same text the screen showed.
        assertEquals("Günde 3 kez · 1 tablet · yemekle · 10 gün", regimenSummary(edited, "tablet"))
    }

    @Test fun peopleAreAddedEditedAndDeletedWithTheirOwnRows() {
        val vm = launchCabinet(rule).viewModel()
        rule.click("👥 Kişiler")
        rule.onNode(hasSetTextAction() and hasText("Ad")).performTextInput("Bebek")
        rule.click("＋ Kişi ekle")
        // The insert finishes off the test thread, so the condition idles Compose and re-queries
        // until four persons exist.
        rule.waitUntil(10_000) { rule.waitForIdle(); counts()[0] == 4 }
        // The fourth person gets sort 3, after the three seeded ones.
        assertEquals(3, person("Bebek").sort)
        // Adding a person also selects them in the view model.
        rule.waitUntil(10_000) { rule.waitForIdle(); vm.state.value.selectedId == person("Bebek").id }

        val dede = person("Dede")
        // A weight record for Dede lets the deletion below be checked for removing his
        // measurements as well.
        runBlocking { dao().insertMetric(BodyMetric(personId = dede.id, takenAt = 1L, weightKg = 70.0)) }
        // The third edit icon opens Dede's editor, as the name field holding "Dede" confirms.
        rule.onAllNodesWithContentDescription("düzenle")[2].performClick()
        rule.onNode(hasSetTextAction() and hasText("Dede")).performTextReplacement("Dedem")
        rule.click("Kaydet")
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { dao().personById(dede.id)!!.name } == "Dedem" }

        rule.onAllNodesWithContentDescription("düzenle")[2].performClick()
        rule.click("🗑️  Bu kişiyi sil")
        rule.click("Evet, sil")
        rule.waitUntil(10_000) { rule.waitForIdle(); counts()[0] == 3 }
        // After Dede is deleted, his regimens and metrics are gone, medicines fall from 10 to 8
        // and regimens from 9 to 6; Diovan is removed while Parol remains.
        runBlocking {
            assertTrue(dao().regimensForPerson(dede.id).isEmpty())
            assertTrue(dao().metricsForPersonList(dede.id).isEmpty())
            assertEquals(listOf(3, 8, 6), counts())
            assertTrue(dao().allMedicines().any { it.name == "Parol 500 mg" })
            assertFalse(dao().allMedicines().any { it.name == "Diovan 160 mg" })
        }

        // The other persons are deleted directly through the DAO, so the view-model call meets the
        // last remaining person, refuses with a message and leaves the count at 1.
        runBlocking { dao().allPersons().drop(1).forEach { dao().deletePerson(it.id) } }
        val last = runBlocking { dao().allPersons().single() }
        rule.finish(vm.deletePerson(last))
        assertEquals("En az bir kişi kalmalı.", vm.message.value!!.text)
        assertEquals(1, counts()[0])
    }

    @Test fun profileShowsLatestMeasuresBmiAndChartAndKeepsItsHistory() {
        launchCabinet(rule)
        rule.click("👥 Kişiler")
        rule.onAllNodesWithText("profili aç ›", substring = true)[0].performClick()
        rule.waitForText("Henüz kilo ölçümü yok. Aşağıdan ekle.")

        fun add(kg: String, cm: String) {
            rule.click("＋ Ölçüm ekle (kilo / boy)")
            if (kg.isNotEmpty()) rule.onNode(hasSetTextAction() and hasText("kg")).performTextInput(kg)
            if (cm.isNotEmpty()) rule.onNode(hasSetTextAction() and hasText("cm")).performTextInput(cm)
            rule.click("Kaydet")
        }
        // Saving with both fields empty keeps the "Yeni ölçüm" dialog open, and Vazgeç closes it.
        add("", "")
        rule.onNodeWithText("Yeni ölçüm").assertExists()
        rule.click("Vazgeç")
        add("68", "175")
        rule.waitForText("✓ Ölçüm eklendi")
        rule.waitForText("Grafik için en az 2 ölçüm gerekir (şu an 1 var).")
        // The second record has a weight but no height, which reaches the chart's two-record
        // minimum.
        add("70", "")
        rule.waitForText("en yüksek 70 kg")
        // Stat cells Kilo / Boy / VKİ: the newest weight and the newest height, from two records.
        rule.onNodeWithText("Kilo").assertExists()
        assertEquals(2, rule.onAllNodesWithText("70 kg").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("175 cm", substring = true).fetchSemanticsNodes().size)
        // The BMI takes 70 kg from the newer record and 175 cm from the older one: 70 / 1.75² =
        // 22.857, shown as 22.9.
        rule.onNodeWithText("22.9").assertExists()
        assertEquals(2, runBlocking { dao().allMetrics().size })

        // Deleting one of the two records brings back the hint that the chart needs two
        // measurements.
        rule.onAllNodesWithText("Sil")[0].performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { dao().allMetrics().size } == 1 }
        rule.waitForText("Grafik için en az 2 ölçüm gerekir (şu an 1 var).")
    }
}
