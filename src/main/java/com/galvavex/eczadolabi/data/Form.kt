/*
 * Enumerates the two dosage forms a medicine row can have.
 */
package com.galvavex.eczadolabi.data

enum class Form { PILL, SYRUP }
