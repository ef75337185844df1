/*
 * Wraps a new MainActivityGate, using the same preferences, in EczaTheme as the root composable.
 */
package com.galvavex.eczadolabi

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import com.galvavex.eczadolabi.ui.EczaTheme

internal class MainActivityRoot(
    private val prefs: SharedPreferences
) {
    @Composable
    operator fun invoke() {
        EczaTheme { MainActivityGate(prefs).invoke() }
    }
}
