/*
 * Runs one "take medicine" request against the DAO and returns a TakeResult. It looks up the
 * medicine, then the person's regimen, and picks the dose. Gap and daily-limit checks can return
 * early, before anything is written. Otherwise it lowers stock and logs the intake.
 * startOfDayMillis supplies the window for the daily count.
 */
package com.galvavex.eczadolabi.data

/**
 * "İlacı al" işlemini veri katmanında uygular: hasta ve tedavi tanımlıysa
 * minimum aralığı ve günlük sınırı denetler, ardından stoku düşer ve
 * hasta seçiliyse içimi kaydeder.
 */
suspend fun tryTakeDose(dao: EczaDao, medId: Long, personId: Long?): TakeResult {
    val med = dao.medicineById(medId) ?: return TakeResult.NoMed
    val regimen = personId?.let { dao.regimenFor(medId, it) }
    // With no person or no regimen, syrup defaults to 5.0 and every other form to 1.0.
    val dose = regimen?.dosePerIntake
        ?: if (med.form == Form.SYRUP) 5.0 else 1.0

    // Tedavi yoksa doz yine de stoktan düşülür; günlük limit ve aralık
    // gibi kısıtlar yalnız hasta tanımlı bir tedaviye oturmuşken uygulanır.
    if (personId != null && regimen != null) {
        // min aralık: son içimden bu yana geçen süre minGapHours'tan azsa reddet
        if (regimen.minGapHours > 0) {
            dao.lastTaken(medId, personId)?.let { last ->
                val hoursAgo = (System.currentTimeMillis() - last) / 3_600_000.0
                if (hoursAgo < regimen.minGapHours) {
                    // Example: minGapHours 8 with hoursAgo 6.5 gives ceil(1.5) = 2 hours
                    // remaining.
                    val remaining = kotlin.math.ceil(regimen.minGapHours - hoursAgo).toInt()
                    return TakeResult.TooEarly(remaining.coerceAtLeast(1))
                }
            }
        }
        val cap = when {
            regimen.prn -> regimen.maxPerDay
            else -> regimen.timesCsv.split(",").count { it.isNotBlank() }
        }
        if (cap > 0) {
            val todays = dao.countSince(medId, personId, startOfDayMillis())
            if (todays.toInt() >= cap) return TakeResult.DailyLimit(cap)
        }
    }

    // stok düşür
    val newQty = (med.have - dose).coerceAtLeast(0.0)
    dao.updateMedicine(med.copy(have = newQty))

    if (personId != null) {
        dao.insertLog(
            DoseLog(
                medicineId = medId, personId = personId,
                takenAt = System.currentTimeMillis(),
                amount = dose, cid = newCid()
            )
        )
    }
    return TakeResult.Allowed(newQty)
}

/**
 * Returns midnight of today in the default time zone.
 */
fun startOfDayMillis(): Long {
    val c = java.util.Calendar.getInstance()
    c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
    return c.timeInMillis
}
