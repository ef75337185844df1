package com.galvavex.eczadolabi.data

/** Barkod taramasının doldurduğu ön-dolgu değeri. */
data class BarcodeHit(val name: String, val ingredient: String, val form: Form)
