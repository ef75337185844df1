/*
 * Unwraps the activity's state holders into plain values and hands them, along with a bundle of
 * view-model callbacks, to CabinetScreen. The delegated reads make this composable recompose when
 * any of them changes. Each callback is wrapped in remember keyed on its dependency, so it stays
 * the same instance until vm or prefs changes.
 */
package com.galvavex.eczadolabi

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen
import com.galvavex.eczadolabi.ui.Actions
import com.galvavex.eczadolabi.ui.CabinetScreen
import com.galvavex.eczadolabi.ui.EczaViewModel
import com.galvavex.eczadolabi.ui.UiMessage
import com.galvavex.eczadolabi.ui.UiState

@Composable
internal fun MainActivityContent(
    selfCid: String,
    vm: EczaViewModel,
    prefs: SharedPreferences,
    stateDelegate: State<UiState>,
    metricsDelegate: State<List<BodyMetric>>,
    messageDelegate: State<UiMessage?>,
    bigTextDelegate: MutableState<Boolean>,
    householdDelegate: State<String?>,
) {
    val state by stateDelegate
    val metrics by metricsDelegate
    val message by messageDelegate
    // A bound function reference is held so the same instance is passed on each recomposition; a
    // different vm yields a new one.
    val onDismissMessage = remember(vm) { vm::clearMessage }
    val bigText by bigTextDelegate
    // Flips the large text setting and persists the new value.
    val onToggleBigText = remember(prefs) {
        {
            bigTextDelegate.value = !bigTextDelegate.value
            // This reads the value just flipped, so the stored "bigText" matches what is shown;
            // apply() writes in the background without blocking composition.
            prefs.edit().putBoolean("bigText", bigTextDelegate.value).apply()
        }
    }
    val household = householdDelegate.value
    // Actions itself is rebuilt on every recomposition, but its remembered lambdas keep their
    // identity. The arguments are positional, so their order must match the Actions constructor.
    // The person-adding callback always passes false as the last argument to addPerson.
    val actions = Actions(
        remember(vm) { vm::selectPerson },
        remember(vm) { { m: Medicine -> vm.takeDose(m) } },
        remember(vm) { { m: Medicine, d: Double -> vm.adjust(m, d) } },
        remember(vm) { { m: Medicine -> vm.addMedicine(m) } },
        remember(vm) { { m: Medicine -> vm.delete(m) } },
        remember(vm) { { r: Regimen -> vm.saveRegimen(r) } },
        remember(vm) { { vm.createHousehold() } },
        remember(vm) { { code: String -> vm.joinHousehold(code) } },
        remember(vm) { { vm.leaveHousehold() } },
        remember(vm) { { name: String, colorHex: String, birthDate: Long -> vm.addPerson(name, colorHex, birthDate, false) } },
        remember(vm) { { p: Person -> vm.updatePerson(p) } },
        remember(vm) { { p: Person -> vm.deletePerson(p) } },
        remember(vm) { { id: Long, kg: Double, cm: Double, at: Long -> vm.addMetric(id, kg, cm, at) } },
        remember(vm) { { m: BodyMetric -> vm.deleteMetric(m) } },
        remember(vm) { { uri: Uri -> vm.exportBackupTo(uri) } },
        remember(vm) { { uri: Uri -> vm.importBackupFrom(uri) } },
    )

    // The arguments are positional and must follow CabinetScreen's parameter order.
    CabinetScreen(
        state,
        metrics,
        selfCid,
        message,
        onDismissMessage,
        bigText,
        onToggleBigText,
        household,
        actions,
    )
}
