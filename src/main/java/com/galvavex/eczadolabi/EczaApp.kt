/*
 * Application subclass that prepares the notification channel at startup and exposes the database,
 * built on first access.
 */
package com.galvavex.eczadolabi

import android.app.Application
import com.galvavex.eczadolabi.data.EczaDatabase
import com.galvavex.eczadolabi.notify.Notifier

class EczaApp : Application() {
    /**
     * EczaDatabase.get runs only when db is first read, not during onCreate.
     */
    val db: EczaDatabase by lazy { EczaDatabase.get(this) }

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannel(this)   // bildirim kanalını uygulama açılır açılmaz hazır et
    }
}
