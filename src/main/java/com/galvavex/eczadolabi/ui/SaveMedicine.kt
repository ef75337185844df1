/*
 * Stores a medicine locally and pushes it to the cloud.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.newCid

internal suspend fun EczaViewModel.saveMedicine(m: Medicine) {
    // A blank cid gets a fresh one before saving, so the local and cloud copies share it.
    val toSave = if (m.cid.isBlank()) m.copy(cid = newCid()) else m
    dao.insertMedicine(toSave)
    cloud.pushMedicine(toSave)
}
