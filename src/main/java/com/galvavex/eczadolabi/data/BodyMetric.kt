package com.galvavex.eczadolabi.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Kilo + boy ölçümleri. Bir değer 0 ise "ölçülmedi". */
@Entity(tableName = "bodymetric", indices = [Index("personId")])
data class BodyMetric(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val personId: Long,
    @ColumnInfo(name = "ts") val takenAt: Long,        // epoch millis
    val weightKg: Double = 0.0,
    val heightCm: Double = 0.0,
    val cid: String = ""
)
