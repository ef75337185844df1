package com.galvavex.eczadolabi.ui

/**
 * The isError flag separates warnings from ordinary messages.
 */
data class UiMessage(val text: String, val isError: Boolean)
