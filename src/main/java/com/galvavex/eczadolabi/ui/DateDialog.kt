/*
 * Shows a Material 3 date picker dialog that reports the chosen date in milliseconds through
 * onPick, or closes through onDismiss when cancelled or when nothing is selected.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateDialog(
    initialDateMillis: Long,
    palette: Palette,
    onPick: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Zero or a negative value counts as unset, so the picker opens on today; for example, 0
    // becomes System.currentTimeMillis().
    val initial = if (initialDateMillis > 0) initialDateMillis else System.currentTimeMillis()
    val state = rememberDatePickerState(initialSelectedDateMillis = initial)
    // Confirming with no selection, where selectedDateMillis is null, calls onDismiss instead of
    // onPick, so onPick only ever receives a real date.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let(onPick) ?: onDismiss() }) { Text("Tamam") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("İptal") } },
    ) {
        DatePicker(
            state = state,
            showModeToggle = true,
        )
    }
}
