package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.DoseLog
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen

// Secili kisi yoksa ilk kisi; gorunen ilaclar ortak olanlar ve secili kisinin ilaclari
fun combineUiState(
    persons: List<Person>, medicines: List<Medicine>,
    regimens: List<Regimen>, logs: List<DoseLog>, selectedId: Long?
): UiState {
    val pid = selectedId ?: persons.firstOrNull()?.id
    // With no selection and an empty persons list, pid is null, so only shared medicines stay
    // visible.
    val visible = medicines.filter { it.shared || it.ownerId == pid }
    return UiState(persons, pid, visible, medicines, regimens, logs)
}
