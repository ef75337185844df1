package com.galvavex.eczadolabi.data

import kotlinx.coroutines.CoroutineScope

/** Senkron başlarken yerel veriyi yeniden kuran blok. */
internal fun startSyncRebuild3(sync: CloudSync): suspend CoroutineScope.() -> Unit = {
    sync.rebuild()
}
