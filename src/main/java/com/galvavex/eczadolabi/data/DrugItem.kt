package com.galvavex.eczadolabi.data

/** Yerel ilaç sözlüğü kaydı (assets/ilaclar.json). */
data class DrugItem(
    val name: String,
    val form: Form,
    /** Sayı yanında okunacak birim etiketi. */
    val unit: String,
    val category: String,
    /** Etken maddeler. */
    val ingredient: String = ""
)
