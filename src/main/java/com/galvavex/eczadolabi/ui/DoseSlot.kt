package com.galvavex.eczadolabi.ui

import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Regimen

/** One scheduled (or PRN) dose for display. */
internal data class DoseSlot(
    val med: Medicine,
    val reg: Regimen,
    val time: String,
    val prn: Boolean,
    val taken: Boolean,
    val past: Boolean,
    val takenCount: Int
)
