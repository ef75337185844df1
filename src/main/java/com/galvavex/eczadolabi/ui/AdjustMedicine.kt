/*
 * Changes a medicine's stock by a delta, then saves it locally and pushes it to the cloud.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Medicine

internal suspend fun EczaViewModel.adjustMedicine(m: Medicine, delta: Double) {
    // The result is only floored at zero, because the upper bound is never below the new value:
    // with full 5, have 4 and delta 3, the result is 7.
    val adjusted = m.copy(have = (m.have + delta).coerceIn(0.0, m.full.coerceAtLeast(m.have + delta)))
    dao.updateMedicine(adjusted); cloud.pushMedicine(adjusted)
}
