package com.galvavex.eczadolabi

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.data.DrugCatalog
import com.galvavex.eczadolabi.data.Form
import com.galvavex.eczadolabi.ui.fmtDay
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AddMedicineTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** The scanner screen opens the library's capture activity; its result comes back as the camera's would. */
    private fun scan(scenario: ActivityScenario<MainActivity>, code: String) {
        rule.click("📷  Barkod tara")
        rule.waitForIdle()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        }
        rule.waitForIdle()
    }

    @Test fun pickedSuggestionIsSavedAsThisPersonsBox() {
        launchCabinet(rule)
        rule.click("＋ İlaç ekle")
        rule.click("İlaç adı gir")
        rule.onNodeWithText("İlaç ekle").assertExists()

        field("İlaç adı (yazınca önerilir)").performTextInput("ma")
        rule.click("Ağrı kesici · hap")
        field("Majezik 100 mg").assertExists()
        field("Ağrı kesici").assertExists()
        field("Eldeki").performTextInput("12")
        field("Tam kutu").performTextInput("20")
        rule.click("Kapsül")
        rule.click("Sadece bu kişi")
        rule.click("Seç (barkod okutunca otomatik dolar)")
        rule.click("Tamam")
        rule.click("Dolaba ekle")

        rule.waitForText("12 / 20 tablet")
        val m = medicine("Majezik 100 mg")
        assertEquals(listOf("Ağrı kesici", "flurbiprofen", "tablet", "capsule", "#1E73BE", "Ma"),
            listOf(m.category, m.ingredient, m.unit, m.lookType, m.brandBg, m.brandMark))
        assertEquals(Form.PILL, m.form)
        assertTrue(m.expiry > 0)
        assertFalse(m.shared)
        assertEquals(person("Ali").id, m.ownerId)
        assertTrue(m.cid.isNotEmpty())
    }

    @Test fun scannedGs1AndEan13CodesFillTheFormAndAnUnknownOneWarns() {
        val scenario = launchCabinet(rule)
        rule.click("＋ İlaç ekle")
        scan(scenario, "0108699522090017" + "17271231" + "10AB12\u001D21XYZ")
        field("Augmentin BID şurup").assertExists()
        field("mL").assertExists()
        rule.onNodeWithText(fmtDay(DrugCatalog.expiryFromGs1("17271231")!!)).assertExists()
        // The same index key is found from a box's plain EAN-13.
        scan(scenario, "8699514010019")
        field("Parol 500 mg").assertExists()

        scan(scenario, "8690000000001")
        rule.onNodeWithText("Bu barkod listede bulunamadı (8690000000001). Adını elle yazabilirsin.").assertExists()
    }
}
