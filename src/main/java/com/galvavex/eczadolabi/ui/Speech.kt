/*
 * Keeps one TtsController for the life of the calling composable and shuts it down when that
 * composable leaves the composition.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// TtsController'i hatirlar, kompozisyondan cikinca kapatir
@Composable
fun rememberTts(): TtsController {
    val ctx = LocalContext.current
    val c = remember { TtsController(ctx) }
    // Keyed on Unit, so shutdown runs only on disposal, not on recomposition.
    DisposableEffect(Unit) { onDispose { c.shutdown() } }
    return c
}
