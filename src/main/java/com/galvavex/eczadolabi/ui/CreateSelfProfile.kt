/*
 * Creates the user's own profile as the first person, stores and pushes it, records any starting
 * measurements, and selects it.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Person

internal suspend fun EczaViewModel.createSelfProfile(
    name: String,
    birthDate: Long,
    cid: String,
    weightKg: Double,
    heightCm: Double
) {
    // A blank name becomes "Ben".
    val clean = name.trim().ifEmpty { "Ben" }
    val id = dao.insertPerson(
        Person(
            name = clean,
            colorHex = "#0E8F7E",
            hasPhone = true,
            sort = 0,
            birthDate = birthDate,
            cid = cid
        )
    )
    // The pushed record is the one read back from the database, not the object that was inserted.
    dao.personById(id)?.let { cloud.pushPerson(it) }
    // Measurements are saved only if at least one value is positive.
    if (weightKg > 0 || heightCm > 0) {
        addMetric(id, weightKg, heightCm, System.currentTimeMillis())
    }
    selected.value = id
}
