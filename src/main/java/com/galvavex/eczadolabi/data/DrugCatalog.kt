/*
 * Lazily reads two bundled JSON assets, a drug list and a barcode-to-drug index, into volatile
 * caches, and serves name search, barcode lookup and GS1 expiry parsing from them. Each loader
 * reads the cache without locking and checks it again inside the lock, so only the first caller
 * parses and every later call gets the same object. A scanned code is first turned into an ordered
 * set of candidate keys, which lookupBarcode tries against the index in turn. Expiry parsing walks
 * the GS1 fields first and falls back to scanning the text for "17" followed by six digits.
 */
package com.galvavex.eczadolabi.data

import android.content.Context
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Yerel ilaç sözlüğü (assets/ilaclar.json): hem autocomplete hem barkodsuz içe aktarma için.
 * İlk ihtiyaçta bir kez belleğe alınır.
 */
object DrugCatalog {
    @Volatile private var cache: List<DrugItem>? = null
    @Volatile private var barcodeCache: Map<String, BarcodeHit>? = null

    fun load(context: Context): List<DrugItem> {
        val existing = cache
        if (existing != null) return existing
        // The cache is checked again under the lock because another thread may have filled it
        // between the unlocked read and this point.
        return synchronized(this) {
            cache ?: run {
                val parsed = try {
                    val text = context.assets.open("ilaclar.json").bufferedReader().use { it.readText() }
                    val arr = JSONArray(text)
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        DrugItem(
                            name = o.getString("name"),
                            form = if (o.optString("form") == "SYRUP") Form.SYRUP else Form.PILL,
                            unit = o.optString("unit", "tablet"),
                            category = o.optString("category", ""),
                            ingredient = o.optString("ingredient", "")
                        )
                    }
                } catch (_: Exception) {
                    // Any failure, such as a missing asset or an entry without "name", drops the
                    // whole list, and the empty result is cached, so parsing is never retried.
                    emptyList()
                }
                parsed.also { cache = it }
            }
        }
    }

    /**
     * gtin14 → {ad, etken, form}. Asset olarak gelir (assets/barkodlar.json).
     * Bir kez belleğe alınır.
     */
    fun loadBarcodes(context: Context): Map<String, BarcodeHit> {
        barcodeCache?.let { return it }
        return synchronized(this) {
            barcodeCache ?: run {
                // Unlike load, entries parsed before an exception are kept, so a broken asset can
                // still leave a partial index cached.
                val map = HashMap<String, BarcodeHit>(24_000)
                try {
                    val text = context.assets.open("barkodlar.json").bufferedReader().use { it.readText() }
                    val obj = JSONObject(text)
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val a = obj.getJSONArray(k)
                        map[k] = BarcodeHit(
                            name = a.getString(0),
                            ingredient = a.optString(1),
                            form = if (a.optString(2) == "SYRUP") Form.SYRUP else Form.PILL
                        )
                    }
                } catch (_: Exception) {
                    // o ana kadar okunanlarla devam et
                }
                map.also { barcodeCache = it }
            }
        }
    }

    /**
     * Yerel barkod indeksinde ara: okunan kodun her aday biçimini dener, ilk
     * eşleşmede döner.
     */
    fun lookupBarcode(context: Context, barcode: String): BarcodeHit? {
        val index = loadBarcodes(context)
        // Candidates come in insertion order, so the raw text and full GTIN are tried before the
        // shortened forms.
        return barcodeCandidates(barcode).firstNotNullOfOrNull { index[it] }
    }

    /**
     * Okunan kodun olası gtin14 karşılıkları:
     * olduğu gibi, GS1 "01" alanından gtin14, baştaki sıfırlar sıyrılmış, sondan 13/12/11 hane.
     */
    fun barcodeCandidates(raw0: String): List<String> {
        val raw = raw0.trim()
        // LinkedHashSet removes duplicate forms and keeps the order in which they were added.
        val out = LinkedHashSet<String>()
        if (raw.isNotEmpty()) out.add(raw)
        val base = gtin14From(raw)
        val bases = buildList {
            base?.let { add(it) }
            // For raw "08691234567895", gtin14From gives null, so this digit string is the only
            // base, and it yields "8691234567895", "691234567895" and "91234567895".
            if (raw.all { it.isDigit() } && raw.length in 8..14) add(raw)
        }
        for (b in bases) {
            out.add(b)
            out.add(b.trimStart('0'))
            for (len in intArrayOf(13, 12, 11)) {
                if (b.length >= len) out.add(b.takeLast(len))
            }
        }
        // Removes the empty string that trimStart produces from an all-zero base.
        return out.filter { it.isNotEmpty() }
    }

    /**
     * GS1 metninden AI 17 (son kullanma, YYMMDD) tarihini çıkarır.
     */
    fun expiryFromGs1(raw0: String): Long? {
        val raw = raw0
            .replace(Regex("[\u0000-\u001C\u001E-\u001F]"), "")
        // Önce AI'ları sırayla yürüyerek oku.
        structuredExpiry(raw)?.let { return it }
        // Olmazsa ayraçsız metinde "17" + 6 hane ara; "01" ile başlıyorsa GTIN'den sonrasına bak.
        val flat = raw.replace("\u001D", "")
        // Skips "01" and its 14 GTIN digits, so a "17" inside the GTIN is not read as a date.
        var i = if (flat.length >= 16 && flat.startsWith("01")) 16 else 0
        // Every position is tried, and the first six digits that form a valid date win.
        while (i + 8 <= flat.length) {
            if (flat[i] == '1' && flat[i + 1] == '7') {
                dateFromYYMMDD(flat.substring(i + 2, i + 8))?.let { return it }
            }
            i++
        }
        return null
    }

    /** Sabit uzunluklu GS1 AI'ları ve veri uzunlukları. */
    private val aiLen = mapOf(
        "00" to 18, "01" to 14, "02" to 14,
        "11" to 6, "12" to 6, "13" to 6, "15" to 6, "16" to 6, "17" to 6, "20" to 2
    )

    private fun structuredExpiry(s: String): Long? {
        var i = 0
        while (i + 2 <= s.length) {
            if (s[i] == '\u001D') { i++; continue }
            val ai = s.substring(i, i + 2)
            val n = aiLen[ai]
            if (n != null) {
                // A truncated fixed-length field ends the walk without a date.
                if (i + 2 + n > s.length) return null
                val value = s.substring(i + 2, i + 2 + n)
                i += 2 + n
                // An invalid AI 17 value is already consumed, so the walk goes on past it.
                if (ai == "17") return dateFromYYMMDD(value) ?: continue
                continue
            }
            // Tanımsız AI değişken uzunluklu sayılır; bir sonraki ayraca atla.
            val next = s.indexOf('\u001D', i + 2)
            // With no separator left, an unknown field runs to the end of the text, so no date can
            // follow it.
            if (next < 0) return null
            i = next + 1
        }
        return null
    }

    private fun dateFromYYMMDD(d: String): Long? {
        if (d.length != 6 || !d.all { it.isDigit() }) return null
        val yy = d.substring(0, 2).toInt()
        val mm = d.substring(2, 4).toInt()
        val dd = d.substring(4, 6).toInt()
        // Years map to 2000–2099. The day is checked only against 0..31, not against the length of
        // the month.
        if (mm !in 1..12 || dd !in 0..31) return null
        val cal = Calendar.getInstance().apply {
            clear()
            set(2000 + yy, mm - 1, if (dd == 0) 1 else dd)
            // Gün 00 ise ayın son günü
            if (dd == 0) {
                // Day 00 means the last day of the month: "250200" sets 1 Feb 2025, adds a month
                // to get 1 Mar, then steps back one day to 28 Feb.
                add(Calendar.MONTH, 1)
                add(Calendar.DAY_OF_MONTH, -1)
            }
            set(Calendar.HOUR_OF_DAY, 12)
        }
        // Noon on that day in the device's default time zone.
        return cal.timeInMillis
    }

    /** GS1 "01" ile başlayan koddan 14 haneli GTIN'i çıkarır. */
    private fun gtin14From(raw: String): String? {
        val clean = raw.replace("[\\u0000-\\u001f]".toRegex(), "")
        if (clean.length < 16 || !clean.startsWith("01")) return null
        return clean.substring(2, 16).takeIf { it.all(Char::isDigit) }
    }

    /** Gösterim için 11–14 haneli ilk sayısal aday; yoksa ham metnin ilk 20 karakteri. */
    fun readableBarcode(raw: String): String {
        val candidates = barcodeCandidates(raw)
        // Without a 11–14 digit candidate, the trimmed raw text is cut to 20 characters.
        return candidates.firstOrNull { it.length in 11..14 && it.all(Char::isDigit) }
            ?: raw.trim().take(20)
    }

    fun search(all: List<DrugItem>, query: String, limit: Int = 6): List<DrugItem> {
        // A Turkish locale makes "I" lowercase to "ı" and "İ" to "i", matching how the names are
        // written.
        val q = query.trim().lowercase(Locale("tr"))
        if (q.length < 2) return emptyList()
        return all.filter { it.name.lowercase(Locale("tr")).contains(q) }
            .sortedBy { !it.name.lowercase(Locale("tr")).startsWith(q) }
            .take(limit)
    }
}
