/*
 * Writes backup JSON to a content URI as UTF-8 and reports success.
 */
package com.galvavex.eczadolabi.ui

import android.app.Application
import android.net.Uri

internal suspend fun EczaViewModel.writeBackup(uri: Uri, json: String): Boolean {
    // If the stream is null, it returns false, and any exception from write is passed on.
    getApplication<Application>().contentResolver.openOutputStream(uri)?.use { output ->
        output.write(json.toByteArray(Charsets.UTF_8))
    } ?: return false
    return true
}
