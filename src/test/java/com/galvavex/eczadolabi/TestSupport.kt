package com.galvavex.eczadolabi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvavex.eczadolabi.data.EczaDao
import com.galvavex.eczadolabi.data.EczaDatabase
import com.galvavex.eczadolabi.ui.EczaViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

val app: EczaApp get() = ApplicationProvider.getApplicationContext()

fun prefs(): SharedPreferences = app.getSharedPreferences("ecza", Context.MODE_PRIVATE)

fun dao(): EczaDao = EczaDatabase.get(app).dao()

/** Past the disclaimer and the profile setup, as a returning user. */
fun acceptedWithProfile(selfCid: String = "test-self") {
    prefs().edit().putBoolean("disclaimerAccepted", true).putString("selfCid", selfCid).commit()
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/** Starts the app past the disclaimer and profile, and waits for the sample household. */
fun launchCabinet(rule: ComposeTestRule, selfCid: String = "test-self"): ActivityScenario<MainActivity> {
    acceptedWithProfile(selfCid)
    val scenario = launchApp()
    rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { dao().allRegimens().size } == 9 }
    rule.waitForText("Augmentin 1000 mg")
    return scenario
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls to the text where it lies in a scrolling column (not in a dialog), then taps it. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

fun ActivityScenario<MainActivity>.viewModel(): EczaViewModel {
    var vm: EczaViewModel? = null
    onActivity { vm = ViewModelProvider(it)[EczaViewModel::class.java] }
    return vm!!
}

/** Runs a view-model action to its end; its coroutines resume on the main looper that this idles. */
fun ComposeTestRule.finish(job: Job) = waitUntil(10_000) { waitForIdle(); job.isCompleted }

fun person(name: String) = runBlocking { dao().allPersons().first { it.name == name } }

fun medicine(name: String) = runBlocking { dao().allMedicines().first { it.name == name } }

/**
 * Robolectric keeps statics between tests, where Android has one application a process: each test
 * closes its activities and gets its own database and view-model factory.
 */
fun resetDatabase() {
    launched.onEach { it.close() }.clear()
    val field = EczaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as EczaDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
