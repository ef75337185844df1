/*
 * Room row of the person table; id auto-generates from 0, and every field except name and colorHex
 * has a default.
 */
package com.galvavex.eczadolabi.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "person")
data class Person(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val colorHex: String,
    val hasPhone: Boolean = true,
    val sort: Int = 0,
    val birthDate: Long = 0L,
    val cid: String = "",
)
