/*
 * Covers the first-run profile screen once the disclaimer has been accepted. No selfCid is stored,
 * so launching shows profile setup, and the screen cannot go on without a name. Entering a name, a
 * birth date, a comma-decimal weight and a height, then starting, must create the self person.
 * That person's cid goes into prefs, their sort is 0, and one measurement is linked to them.
 */
package com.galvavex.eczadolabi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfileSetupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    @Test fun profileNeedsANameAndCreatesTheSelfPersonWithAMeasurement() {
        // Only the disclaimer flag is set, not selfCid, so the app opens on profile setup; commit
        // writes synchronously before the launch reads it.
        prefs().edit().putBoolean("disclaimerAccepted", true).commit()
        launchApp()
        rule.waitForText("Profilini oluştur")
        // Tapping while the name is empty does not move on, and no Başla button exists yet.
        rule.click("Adını gir")
        rule.onNodeWithText("Başla").assertDoesNotExist()

        rule.onNode(hasSetTextAction() and hasText("Ad")).performTextInput("Zeynep")
        // Seç opens the date picker and Tamam confirms it, which gives birthDate a value above
        // zero.
        rule.click("Seç")
        rule.click("Tamam")
        // The weight is typed with a Turkish decimal comma and must be stored as 72.5.
        rule.onNode(hasSetTextAction() and hasText("Kilo (kg)")).performTextInput("72,5")
        rule.onNode(hasSetTextAction() and hasText("Boy (cm)")).performTextInput("180")
        rule.click("Başla")

        rule.waitForText("💊 Dolap")
        // The measurement is written after the screen changes, so the test polls until it exists.
        rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { dao().allMetrics().isNotEmpty() } }
        val self = person("Zeynep")
        assertEquals(prefs().getString("selfCid", null), self.cid)
        assertEquals(0, self.sort)
        assertTrue(self.birthDate > 0)
        val metrics = runBlocking { dao().allMetrics() }
        assertEquals(1, metrics.size)
        assertEquals(72.5, metrics[0].weightKg, 0.0)
        assertEquals(180.0, metrics[0].heightCm, 0.0)
        assertEquals(self.id, metrics[0].personId)
    }
}
