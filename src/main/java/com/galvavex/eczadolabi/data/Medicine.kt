/*
 * Defines the Room row for one medicine: stock amounts, display colours and texts, an optional
 * expiry, and whether it is shared or owned by one person.
 */
package com.galvavex.eczadolabi.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room assign a new rowid on insert. cid stays empty unless the caller sets
 * it, for example from newCid().
 */
@Entity(tableName = "medicine")
data class Medicine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val category: String = "",
    val ingredient: String = "",
    val form: Form = Form.PILL,
    val unit: String = "tablet",
    val have: Double = 0.0,
    val full: Double = 0.0,
    // Brand look spec
    val brandBg: String = "#7A7A7A",
    val brandMark: String = "",
    val lookType: String = "round",
    val lookC1: String = "#EDEDE6",
    val lookC2: String = "#EDEDE6",
    val liquidHex: String = "#2E96E6",
    // Son kullanma tarihi, 0 = bilinmiyor (eski kayıtlar için).
    val expiry: Long = 0,
    // Sharing / ownership
    val shared: Boolean = true,
    val ownerId: Long? = null,
    // Display texts
    val doseText: String = "",
    val scheduleText: String = "",
    val nextText: String = "—",
    // UUID kimlik, bkz. newCid().
    val cid: String = "",
)
