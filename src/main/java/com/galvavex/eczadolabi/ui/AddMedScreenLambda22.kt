package com.galvavex.eczadolabi.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the flag, callback, UI state and eleven mutable states so that addMedScreenLambda can
 * later run as a no-argument function.
 */
class AddMedScreenLambda22(
    val flag: Boolean,
    val callback: (Any?) -> Any?,
    val uiState: UiState,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>
) : () -> Any? {
    /**
     * Arguments pass in declaration order, which must match addMedScreenLambda's parameter order.
     */
    override fun invoke(): Any? = addMedScreenLambda(
        flag, callback, uiState, state1, state2, state3, state4, state5, state6,
        state7, state8, state9, state10, state11
    )
}
