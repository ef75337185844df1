/*
 * Records one body measurement, pushes the stored row to the cloud, and shows a confirmation.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.newCid

internal suspend fun EczaViewModel.saveMetric(personId: Long, takenAt: Long, weightKg: Double, heightCm: Double) {
    // Hiç değer yoksa bir şey kaydetme.
    if (weightKg <= 0 && heightCm <= 0) return
    // The cid is made first so the inserted row can be fetched back by it for the push.
    val cid = newCid()
    dao.insertMetric(BodyMetric(personId = personId, takenAt = takenAt, weightKg = weightKg, heightCm = heightCm, cid = cid))
    dao.metricByCid(cid)?.let { cloud.pushMetric(it) }
    message.value = UiMessage("✓ Ölçüm eklendi", false)
}
