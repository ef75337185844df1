package com.galvavex.eczadolabi.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Bir kişinin bir ilacı ne zaman, kaç doz aldığı. */
@Entity(
    tableName = "doselog",
    indices = [Index("personId"), Index("medId")]
)
/**
 * Amount is a Double, so partial doses fit; personId and medicineId are each indexed for lookups.
 */
data class DoseLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "medId") val medicineId: Long,
    val personId: Long,
    @ColumnInfo(name = "taken") val takenAt: Long,        // epoch millis
    val amount: Double,       // alınan doz adedi
    val cid: String = ""      // bulut kimliği
)
