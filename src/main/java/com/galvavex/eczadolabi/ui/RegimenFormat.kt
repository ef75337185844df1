/*
 * Turns a Regimen into short Turkish display strings. Times come from splitting its
 * comma-separated list, and dose numbers go through fmtNum. As-needed (prn) regimens get their own
 * wording instead of a daily count.
 */
package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Regimen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Rejim/log formati
private val LOG_FMT = SimpleDateFormat("d MMM · HH:mm", Locale("tr"))

val MEAL_TR = mapOf("ac" to "aç karnına", "once" to "yemekten önce", "sonra" to "yemekten sonra",
    "yemekle" to "yemekle", "yatarken" to "yatarken", "farketmez" to "farketmez")

val DEFAULT_TIMES: Map<Int, List<String>> = mapOf(1 to listOf("09:00"), 2 to listOf("09:00", "21:00"),
    3 to listOf("08:00", "14:00", "20:00"), 4 to listOf("08:00", "13:00", "18:00", "23:00"))

fun fmtLogTime(millis: Long): String = LOG_FMT.format(Date(millis))

/**
 * Blank pieces are dropped, so "09:00, ,21:00" gives two times and an empty timesCsv gives none.
 */
fun regimenTimes(r: Regimen) = r.timesCsv.split(",").map(String::trim).filter(String::isNotEmpty)

fun regimenSummary(r: Regimen, unit: String): String {
    val d = "${fmtNum(r.dosePerIntake)} $unit"
    if (r.prn) return "Gerekince · $d · arada en az ${r.minGapHours} saat · günde en çok ${r.maxPerDay}"
    // The count is at least one, so a scheduled regimen with no listed times still reads "Günde 1
    // kez".
    val n = regimenTimes(r).size.coerceAtLeast(1)
    val len = if (r.durationDays > 0) " · ${r.durationDays} gün" else " · sürekli"
    // A meal code not found in MEAL_TR is shown as it is stored.
    return "Günde $n kez · $d · ${MEAL_TR[r.meal] ?: r.meal}$len"
}

fun regimenDoseShort(r: Regimen, unit: String): String =
    if (r.prn) "${fmtNum(r.dosePerIntake)} $unit · gerekince"
    else "${fmtNum(r.dosePerIntake)} $unit · günde ${regimenTimes(r).size.coerceAtLeast(1)}"

fun regimenNext(r: Regimen): String = if (r.prn) "Gerekince" else regimenTimes(r).firstOrNull() ?: "—"
