/*
 * Adds a person after the existing ones, syncs it, selects it, and confirms.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.newCid

internal suspend fun EczaViewModel.savePerson(name: String, colorHex: String, hasPhone: Boolean, birthDate: Long) {
    val clean = name.trim()
    // A blank name returns without showing any message.
    if (clean.isEmpty()) return
    // With no people yet, sort becomes 1, and with a maximum of 3, it becomes 4.
    val nextSort = (dao.maxPersonSort() ?: 0) + 1
    val id = dao.insertPerson(Person(name = clean, colorHex = colorHex, hasPhone = hasPhone, sort = nextSort, birthDate = birthDate, cid = newCid()))
    dao.personById(id)?.let { cloud.pushPerson(it) }
    selected.value = id
    message.value = UiMessage("✓ $clean eklendi", false)
}
