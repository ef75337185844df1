/*
 * Checks DrugCatalog's barcode candidates, GS1 expiry reading and name search against fixed
 * inputs, with expected dates built by day() at local noon.
 */
package com.galvavex.eczadolabi.data

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DrugCatalogTest {
    /**
     * Month is 1-based here, so day(2025, 3, 31) sets Calendar month 2.
     */
    private fun day(y: Int, m: Int, d: Int) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, 12, 0) }.timeInMillis

    @Test fun barcodeCandidatesTryTheGtinFromGs1AndShorterForms() {
        // Spaces are trimmed, then shorter forms drop one leading digit at a time: 13, 12, 11
        // digits.
        assertEquals(listOf("8691234567890", "691234567890", "91234567890"), DrugCatalog.barcodeCandidates(" 8691234567890 "))
        val gs1 = DrugCatalog.barcodeCandidates("010869123456789017250331")
        assertEquals("010869123456789017250331", gs1[0])
        // After the raw string come the 14 digits following AI 01, then the same one-digit
        // shortening.
        assertEquals(listOf("08691234567890", "8691234567890", "691234567890", "91234567890"), gs1.drop(1))
        assertTrue(DrugCatalog.barcodeCandidates("0000000000").none { it.isEmpty() })
        assertEquals("8691234567890", DrugCatalog.readableBarcode("8691234567890"))
    }

    @Test fun expiryIsReadStructuredFlatAndWithDayZero() {
        // Structured: a variable field ended by a group separator, then AI 17.
        assertEquals(day(2027, 6, 30), DrugCatalog.expiryFromGs1("0108691234567890" + "10LOT17\u001D17270600"))
        // Flat: no separators; the "17" inside the GTIN is not taken for AI 17.
        assertEquals(day(2025, 3, 31), DrugCatalog.expiryFromGs1("0101712345678901" + "10AB17250331"))
        // Day 00 means the month's last day: 2025-02 gives 28 February.
        assertEquals(day(2025, 2, 28), DrugCatalog.expiryFromGs1("17250200"))
        // Month 13 gives null.
        assertNull(DrugCatalog.expiryFromGs1("17251399"))
        assertNull(DrugCatalog.expiryFromGs1("8691234567890"))
    }

    @Test fun searchNeedsTwoLettersAndPutsPrefixesFirst() {
        val all = listOf("Aspar", "Parol", "İyot", "Pasta", "Minoset").map { DrugItem(it, Form.PILL, "tablet", "") }
        assertTrue(DrugCatalog.search(all, "p").isEmpty())
        // Search is trimmed and case-insensitive; "Parol" starts with "par" and comes before
        // "Aspar", which only contains it.
        assertEquals(listOf("Parol", "Aspar"), DrugCatalog.search(all, " PAR ").map { it.name })
        assertEquals(listOf("İyot"), DrugCatalog.search(all, "iy").map { it.name })
        // Neither match starts with "ar", so the test expects input order, cut to one.
        assertEquals(listOf("Aspar"), DrugCatalog.search(all, "ar", limit = 1).map { it.name })
    }
}
