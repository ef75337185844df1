/*
 * Waits 2.6 seconds, then dismisses; cancelling the coroutine first skips the dismissal.
 */
package com.galvavex.eczadolabi.ui

import kotlinx.coroutines.delay

internal suspend fun dismissMessageAfterDelay(onDismissMessage: () -> Unit) {
    delay(2_600)
    onDismissMessage()
}
