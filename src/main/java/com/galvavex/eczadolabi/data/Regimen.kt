package com.galvavex.eczadolabi.data

/** Bir kişinin bir ilaca ait planı — o kişi için ne zaman/nasıl. */
data class Regimen(
    val id: Long = 0,
    val medicineId: Long,
    val personId: Long,
    val prn: Boolean = false,
    val dosePerIntake: Double = 1.0,
    val timesCsv: String = "",          // "09:00,14:00,21:00"
    val meal: String = "sonra",          // ac | yemekle | sonra | farketmez
    val durationDays: Int = 0,           // 0 = süresiz
    val minGapHours: Int = 6,
    val maxPerDay: Int = 3,
    val active: Boolean = true,
    val cid: String = "",
)
