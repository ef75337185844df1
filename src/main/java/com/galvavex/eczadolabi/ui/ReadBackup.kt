/*
 * Reads the whole backup document at a content URI as one string.
 */
package com.galvavex.eczadolabi.ui

import android.app.Application
import android.net.Uri

internal suspend fun EczaViewModel.readBackup(uri: Uri): String {
    // A null stream throws IllegalStateException.
    val input = getApplication<Application>().contentResolver.openInputStream(uri) ?: error("Dosya okunamadı")
    // The bytes are decoded as UTF-8, and use closes the stream.
    return input.use { it.readBytes().decodeToString() }
}
