package com.galvavex.eczadolabi.data

import java.util.UUID

/** Rastgele UUID tabanlı kimlik üretir. */
fun newCid(): String = UUID.randomUUID().toString()
