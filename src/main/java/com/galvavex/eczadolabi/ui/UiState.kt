/*
 * Holds one immutable snapshot of the screen's data, with empty or null defaults so that UiState()
 * needs no arguments.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.DoseLog
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen

/**
 * Being a data class, updates go through copy, which reuses unchanged lists.
 */
data class UiState(
    val persons: List<Person> = emptyList(),
    val selectedId: Long? = null,
    val meds: List<Medicine> = emptyList(),
    val allMeds: List<Medicine> = emptyList(),
    val regimens: List<Regimen> = emptyList(),
    val logs: List<DoseLog> = emptyList(),
)
