/*
 * Outcomes of a dose attempt; ActionReceiver warns on TooEarly and DailyLimit and syncs only on
 * Allowed.
 */
package com.galvavex.eczadolabi.data

sealed class TakeResult {
    data class Allowed(val newHave: Double) : TakeResult()
    data class DailyLimit(val max: Int) : TakeResult()
    data class TooEarly(val hoursLeft: Int) : TakeResult()
    object NoMed : TakeResult()
}
