package com.galvavex.eczadolabi.ui

/**
 * The warning flag separates warnings from ordinary messages.
 */
data class UiMessage(val text: String, val warning: Boolean)
