package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.DoseLog
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Regimen
import java.util.Locale
import kotlin.math.floor

/** Bir ilacın tahmini kaç günlük stoğu kaldığı. Planlı (prn olmayan) doz yoksa
 *  son 14 günlük fiili alımdan türetir; ikisi de yoksa ya da stok yoksa null döner. */
fun daysLeft(med: Medicine, regimens: List<Regimen>, logs: List<DoseLog>): Int? {
    val daily = dailyUse(med, regimens, logs)
    if (daily <= 0 || med.have <= 0) return null
    // Rounds down; for example, 10 units at 3 a day gives 3 days.
    return floor(med.have / daily).toInt()
}

fun dailyUse(
    med: Medicine,
    regimens: List<Regimen>,
    logs: List<DoseLog>,
): Double {
    val plan = regimens.filter { it.medicineId == med.id && it.active && !it.prn }
    // A regimen with no times still counts as one intake a day; for example, 2 per intake at 3
    // times gives 6 a day.
    val planDaily = plan.sumOf { r -> r.dosePerIntake * regimenTimes(r).size.coerceAtLeast(1) }
    if (planDaily > 0) return planDaily
    val now = System.currentTimeMillis()
    val since = now - 14L * 86_400_000L
    val recent = logs.filter { it.medicineId == med.id && it.takenAt >= since }
    if (recent.isEmpty()) return 0.0
    val span = (now - recent.minOf { it.takenAt })
        .toDouble() / 86_400_000.0
    // The span is clamped to 1–14 days, so one dose taken an hour ago means its amount per day,
    // not a huge rate.
    return recent.sumOf { it.amount } / span.coerceIn(1.0, 14.0)
}

/** medId → tahmini kalan gün, toplu hesap. */
fun estimateDaysMap(
    meds: List<Medicine>,
    regimens: List<Regimen>,
    logs: List<DoseLog>,
): Map<Long, Int> = meds.mapNotNull { m ->
    daysLeft(m, regimens, logs)?.let { m.id to it }
}.toMap()

/** Aynı etkin maddeye sahip (yazım farkını yok sayan) diğer ilaçlar. */
fun ingredientConflicts(med: Medicine, meds: List<Medicine>): List<Medicine> {
    // The Turkish locale lowercases "I" to "ı" and "İ" to "i", matching Turkish spellings.
    val key = med.ingredient.trim().lowercase(Locale("tr"))
    if (key.isEmpty()) return emptyList()
    return meds.filter {
        it.id != med.id && it.ingredient.trim().lowercase(Locale("tr")) == key
    }
}
