package com.galvavex.eczadolabi

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class CabinetTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    @Test fun cabinetShowsTheSelectedPersonsMedicines() {
        launchCabinet(rule)
        // Ali: his own and the shared boxes, not Ayşe's.
        rule.onNodeWithText("Parol 500 mg").assertExists()
        rule.onNodeWithText("Ferrum şurup").assertDoesNotExist()
        rule.onNodeWithText("9 / 30 tablet").assertExists()      // Atorlip's stock
        rule.onNodeWithText("yaklaşık 9 gün yeter").assertExists() // one a day

        rule.click("Ayşe")
        rule.waitForText("Ferrum şurup")
        rule.onNodeWithText("Augmentin 1000 mg").assertDoesNotExist()
        rule.onNodeWithText("Parol 500 mg").assertExists()
    }

    @Test fun todayShowsThePersonsTimeline() {
        launchCabinet(rule)
        rule.click("📅 Bugün")
        rule.onNodeWithText("Ali · bugün").assertExists()
        rule.onNodeWithText("Planlı 4 dozun 0 tanesi alındı").assertExists()
        rule.onNodeWithText("GEREKİNCE").assertExists()
        rule.onNodeWithText("Gerekince · bugün 0/3 · arada 6 sa").assertExists()
    }

    @Test fun takingFromTheDetailSheetLowersStockAndShowsAMessageFor2600ms() {
        launchCabinet(rule)
        rule.click("Atorlip 20 mg")
        val shown = "✓ Alındı · 8 tablet kaldı"
        val clicked = rule.mainClock.currentTime
        rule.click("✓ Aldım")
        rule.waitForText(shown)
        val seen = rule.mainClock.currentTime
        assertEquals(8.0, medicine("Atorlip 20 mg").have, 0.0)
        rule.waitForText("8 / 30 tablet")
        // The message came between the click and its sighting: it stays until 2.6 s after.
        rule.mainClock.advanceTimeBy(clicked + 2_500 - rule.mainClock.currentTime)
        rule.onNodeWithText(shown).assertExists()
        rule.mainClock.advanceTimeBy(seen + 2_700 - rule.mainClock.currentTime)
        rule.onNodeWithText(shown).assertDoesNotExist()
    }

    @Test fun readAloudSpeaksTheInstruction() {
        launchCabinet(rule)
        rule.click("Atorlip 20 mg")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.click("🔊 Sesli oku")
        assertEquals(
            "Atorlip 20 mg. Ali için. Günde 1 kez · 1 tablet · yemekle · sürekli. Kalan 9 tablet.",
            tts.lastSpokenText,
        )
    }

    @Test fun largeTextStaysOnAfterARestart() {
        val scenario = launchCabinet(rule)
        rule.click("A+")
        scenario.recreate()
        rule.waitForText("A−")
        assertTrue(prefs().getBoolean("bigText", false))
    }
}
