/*
 * Groups thirteen colour roles and a dark-mode flag into one value that the UI reads its colours
 * from.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.ui.graphics.Color

data class Palette(
    val bg: Color, val surface: Color, val surface2: Color, val shelf: Color,
    val shelfEdge: Color, val fg: Color, val muted: Color, val line: Color,
    val accent: Color, val accentInk: Color, val good: Color, val warn: Color,
    val crit: Color, val dark: Boolean
)
