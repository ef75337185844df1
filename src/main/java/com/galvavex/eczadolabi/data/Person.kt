package com.galvavex.eczadolabi.data

/**
 * Rows made by seedIfEmpty get sort values 0 to 2 and their own newCid().
 */
data class Person(
    val id: Long = 0,
    val name: String,
    val colorHex: String,
    val hasPhone: Boolean = true,
    val sort: Int = 0,
    val birthDate: Long = 0L,
    val cid: String = "",
)
