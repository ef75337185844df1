/*
 * Checks the disclaimer gate on a real MainActivity. Before the box is ticked, the button shows a
 * prompt and tapping it does not reach profile setup. Ticking the box and accepting opens
 * "Profilini oluştur". After the activity is recreated, the acceptance holds and the disclaimer
 * does not show again.
 */
package com.galvavex.eczadolabi

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetDatabase()

    @Test fun disclaimerIsAcceptedOnlyAfterTickingAndStaysAccepted() {
        rule.onNodeWithText("Sorumluluk Reddi ve Kullanım Koşulları").assertExists()
        // Before ticking, the button reads this prompt; performScrollTo is needed because the text
        // sits below a long scrolling page.
        rule.onNodeWithText("Devam etmek için kutuyu işaretle").performScrollTo().performClick()
        rule.onNodeWithText("Profilini oluştur").assertDoesNotExist()

        rule.onNodeWithText("Okudum, anladım ve kabul ediyorum.").performScrollTo().performClick()
        rule.onNodeWithText("Kabul et ve başla").performScrollTo().performClick()
        rule.onNodeWithText("Profilini oluştur").assertExists()

        // Recreating the activity rebuilds the UI, and it must return straight to profile setup.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Profilini oluştur").assertExists()
        rule.onNodeWithText("Sorumluluk Reddi ve Kullanım Koşulları").assertDoesNotExist()
    }
}
