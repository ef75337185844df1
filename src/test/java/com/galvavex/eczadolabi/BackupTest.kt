package com.galvavex.eczadolabi

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.EczaDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BackupTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetDatabase()

    private fun counts() = runBlocking {
        dao().run { listOf(allPersons().size, allMedicines().size, allRegimens().size, allLogs().size, allMetrics().size) }
    }

    /** Regimen ids of the armed reminder alarms (request code = regimen id * 10 + time index). */
    private fun armed() = shadowOf(app.getSystemService(AlarmManager::class.java))
        .scheduledAlarms.map { shadowOf(it.operation).requestCode / 10L }

    /** Answers the Storage Access Framework picker that the sheet's button opened with the file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, action: String, file: File) {
        rule.click(button)
        rule.waitForIdle()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun exportedFileRestoresEverythingAndAForeignFileIsRefused() {
        val scenario = launchCabinet(rule)
        val vm = scenario.viewModel()
        rule.finish(vm.takeDose(medicine("Atorlip 20 mg")))
        runBlocking { dao().insertMetric(BodyMetric(personId = person("Dede").id, takenAt = 5L, weightKg = 80.0)) }
        val file = File(app.cacheDir, "yedek.json")

        rule.click("🏠 Ev")
        pick(scenario, "⬇️  Yedeği indir", Intent.ACTION_CREATE_DOCUMENT, file)
        rule.waitForText("✓ Yedek kaydedildi")
        assertEquals("ecza-dolabi", JSONObject(file.readText()).getString("app"))

        rule.finish(vm.takeDose(medicine("Atorlip 20 mg")))
        runBlocking { dao().run { clearLogs(); clearMetrics() } }
        val oldRegimens = runBlocking { dao().allRegimens().map { it.id } }
        rule.click("⬆️  Yedekten geri yükle")
        pick(scenario, "Dosya seç", Intent.ACTION_OPEN_DOCUMENT, file)
        rule.waitForText("✓ Yedek geri yüklendi")
        assertEquals(listOf(3, 10, 9, 1, 1), counts())
        // Only the restored regimens' alarms stay armed.
        rule.waitUntil(10_000) { rule.waitForIdle(); armed().size == 9 && armed().none { it in oldRegimens } }
        val armedAfterRestore = armed()
        runBlocking {
            val atorlip = medicine("Atorlip 20 mg")
            assertEquals(8.0, atorlip.have, 0.0)
            assertEquals(person("Ali").id, dao().allRegimens().single { it.medicineId == atorlip.id }.personId)
            assertEquals(person("Ali").id, dao().allLogs().single().personId)
            assertEquals(person("Dede").id, dao().allMetrics().single().personId)
        }

        file.writeText("""{"app": "baska-uygulama", "persons": []}""")
        rule.click("⬆️  Yedekten geri yükle")
        pick(scenario, "Dosya seç", Intent.ACTION_OPEN_DOCUMENT, file)
        rule.waitForText("Geri yüklenemedi — dosya geçersiz olabilir.")
        assertEquals(listOf(3, 10, 9, 1, 1), counts())
        assertEquals(armedAfterRestore, armed())
    }

    @Test fun versionSixDatabaseOpensAtSevenWithUnknownExpiry() {
        val path = app.getDatabasePath("ecza-dolabi.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            listOf(
                "CREATE TABLE `person` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `hasPhone` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `birthDate` INTEGER NOT NULL, `cid` TEXT NOT NULL)",
                "CREATE TABLE `medicine` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `category` TEXT NOT NULL, `ingredient` TEXT NOT NULL, `form` TEXT NOT NULL, `unit` TEXT NOT NULL, `have` REAL NOT NULL, `full` REAL NOT NULL, `brandBg` TEXT NOT NULL, `brandMark` TEXT NOT NULL, `lookType` TEXT NOT NULL, `lookC1` TEXT NOT NULL, `lookC2` TEXT NOT NULL, `liquidHex` TEXT NOT NULL, `shared` INTEGER NOT NULL, `ownerId` INTEGER, `doseText` TEXT NOT NULL, `scheduleText` TEXT NOT NULL, `nextText` TEXT NOT NULL, `cid` TEXT NOT NULL)",
                "CREATE TABLE `regimen` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medId` INTEGER NOT NULL, `personId` INTEGER NOT NULL, `prn` INTEGER NOT NULL, `dosePerIntake` REAL NOT NULL, `timesCsv` TEXT NOT NULL, `meal` TEXT NOT NULL, `durationDays` INTEGER NOT NULL, `minGapHours` INTEGER NOT NULL, `maxPerDay` INTEGER NOT NULL, `active` INTEGER NOT NULL, `cid` TEXT NOT NULL)",
                "CREATE TABLE `doselog` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medId` INTEGER NOT NULL, `personId` INTEGER NOT NULL, `taken` INTEGER NOT NULL, `amount` REAL NOT NULL, `cid` TEXT NOT NULL)",
                "CREATE INDEX `index_doselog_personId` ON `doselog` (`personId`)",
                "CREATE INDEX `index_doselog_medId` ON `doselog` (`medId`)",
                "CREATE TABLE `bodymetric` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `personId` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `weightKg` REAL NOT NULL, `heightCm` REAL NOT NULL, `cid` TEXT NOT NULL)",
                "CREATE INDEX `index_bodymetric_personId` ON `bodymetric` (`personId`)",
                "INSERT INTO medicine (name, category, ingredient, form, unit, have, full, brandBg, brandMark, lookType, lookC1, lookC2, liquidHex, shared, doseText, scheduleText, nextText, cid) " +
                    "VALUES ('Parol', '', '', 'PILL', 'tablet', 4, 20, '#000000', 'P', 'round', '#FFFFFF', '#FFFFFF', '#FFFFFF', 1, '', '', '—', 'c1')",
                "PRAGMA user_version = 6",
            ).forEach(db::execSQL)
        }
        val meds = runBlocking { EczaDatabase.get(app).dao().allMedicines() }
        assertEquals(listOf("Parol" to 0L), meds.map { it.name to it.expiry })
        assertEquals(7, EczaDatabase.get(app).openHelper.readableDatabase.version)
    }
}
