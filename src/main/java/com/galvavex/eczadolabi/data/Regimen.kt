package com.galvavex.eczadolabi.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Bir kişinin bir ilaca ait planı — o kişi için ne zaman/nasıl. */
@Entity(tableName = "regimen")
data class Regimen(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "medId") val medicineId: Long,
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
