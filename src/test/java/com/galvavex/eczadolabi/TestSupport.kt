package com.galvavex.eczadolabi

import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.galvavex.eczadolabi.data.EczaDao
import com.galvavex.eczadolabi.data.EczaDatabase

val app: EczaApp get() = ApplicationProvider.getApplicationContext()

fun prefs(): SharedPreferences = app.getSharedPreferences("ecza", Context.MODE_PRIVATE)

fun dao(): EczaDao = EczaDatabase.get(app).dao()

/** Past the disclaimer and the profile setup, as a returning user. */
fun acceptedWithProfile(selfCid: String = "test-self") {
    prefs().edit().putBoolean("disclaimerAccepted", true).putString("selfCid", selfCid).commit()
}

/** Robolectric keeps statics between tests: each test gets its own database. */
fun resetDatabase() {
    val field = EczaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as EczaDatabase?)?.close()
    field.set(null, null)
}
