/*
 * Keeps the main UI behind two one-time steps stored in SharedPreferences: accepting the
 * disclaimer, then creating the user's own profile. Each step returns early until its flag flips,
 * and the flip recomposes into the next step. After both steps, it collects the view model's flows
 * and wraps MainActivityContent in a density that follows the bigText preference.
 */
package com.galvavex.eczadolabi

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvavex.eczadolabi.ui.DisclaimerScreen
import com.galvavex.eczadolabi.ui.EczaViewModel
import com.galvavex.eczadolabi.ui.ProfileSetupScreen
import com.galvavex.eczadolabi.ui.LocalPalette

internal class MainActivityGate(
    private val prefs: SharedPreferences
) {
    @Composable
    operator fun invoke() {
        val pal = LocalPalette.current
        var accepted by remember { mutableStateOf(prefs.getBoolean("disclaimerAccepted", false)) }
        if (!accepted) {
            // Acceptance is saved with apply before the local flag is set, so it holds on later
            // launches while this composition moves on at once.
            DisclaimerScreen(pal) { prefs.edit().putBoolean("disclaimerAccepted", true).apply(); accepted = true }
            return
        }

        val vm: EczaViewModel = viewModel()
        // Profile setup is still needed when selfCid is null or empty.
        var hasProfile by remember { mutableStateOf(!prefs.getString("selfCid", "").isNullOrEmpty()) }
        
        if (!hasProfile) {
            ProfileSetupScreen(pal) { name, birth, weightKg, heightCm -> 
                vm.createSelfProfile(name, birth, weightKg, heightCm)
                // The flag is set directly, without re-reading prefs.
                hasProfile = true 
            }
            return
        }

        val state = vm.state.collectAsState(); val message = vm.message.collectAsState()
        val household = vm.household.collectAsState(); val allMetrics = vm.allMetrics.collectAsState()
        // Read once and remembered, so later prefs changes are not seen here.
        val selfCid = remember { prefs.getString("selfCid", "") ?: "" }
        
        // Büyük Metin Köprüsü
        val bigText = remember { mutableStateOf(prefs.getBoolean("bigText", false)) }
        val baseDensity = LocalDensity.current
        // With bigText on, a system fontScale of 1.0 or 1.5 becomes 1.3; with it off, the system
        // value passes through.
        val dynamicDensity = Density(density = baseDensity.density, fontScale = if (bigText.value) 1.3f else baseDensity.fontScale)

        CompositionLocalProvider(LocalDensity provides dynamicDensity) {
            MainActivityContent(selfCid, vm, prefs, state, allMetrics, message, bigText, household)
        }
    }
}
