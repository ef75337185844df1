/*
 * Loads the drug catalog's barcode data, suspending until the catalog call finishes.
 */
package com.galvavex.eczadolabi.ui

import android.content.Context
import com.galvavex.eczadolabi.data.DrugCatalog

internal suspend fun loadBarcodes(ctx: Context) {
    DrugCatalog.loadBarcodes(ctx)
}
