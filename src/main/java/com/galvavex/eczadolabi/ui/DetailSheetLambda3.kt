package com.galvavex.eczadolabi.ui

import androidx.compose.runtime.Composer
import com.galvavex.eczadolabi.data.Medicine

/**
 * Keeps the detail sheet's captured values so that detailSheetLambda can be invoked as a
 * two-argument function.
 */
class DetailSheetLambda3(
    val medicine: Medicine,
    val palette: Palette,
    val flag: Boolean,
    val items: List<*>,
    val otherItems: List<*>,
    val longValue: Long?,
    val integerValue: Int?,
    val thirdItems: List<*>,
    val callback0: () -> Unit,
    val callback1: () -> Unit,
    val callback2: () -> Unit,
    val callback3: () -> Unit,
    val callback4: () -> Unit,
    val callback5: (Any?) -> Unit,
    val callback6: () -> Unit,
    val count1: Int,
    val count2: Int
) : (Any?, Any?) -> Any? {
    /**
     * The first argument must be a Composer and the second an Int, or the casts throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = detailSheetLambda(
        medicine, palette, flag, items, otherItems, longValue, integerValue,
        thirdItems, callback0, callback1, callback2, callback3, callback4,
        callback5, callback6, count1, count2, p1 as Composer, p2 as Int
    )
}
