/*
 * Writes all persons, medicines, regimens, dose logs and body metrics to one JSON text, and
 * rebuilds those tables from such a text. Export first maps each person and medicine local id to
 * its cid, so rows that point at other rows store cids instead of ids. Import clears the tables,
 * then inserts persons and medicines first while recording each cid's new local id. Regimens, logs
 * and metrics are inserted last and resolve their references through those maps.
 */
package com.galvavex.eczadolabi.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Elle yedekle / geri yükle.
 *
 * Kişi-bağımlı durum her satırda **cid** üzerinden taşınır; yerel id'ler JSON'a sızmaz.
 *
 * Geri yükleme tabloları **temizleyip** yedekteki satırlarla sıfırdan kurar.
 */
object Backup {

    /**
     * Reads every table through the DAO and returns an indented JSON object tagged with the app
     * marker checked by importJson.
     */
    suspend fun exportJson(dao: EczaDao): String {
        val persons = dao.allPersons()
        val meds = dao.allMedicines()
        val regimens = dao.allRegimens()
        val logs = dao.allLogs()
        val metrics = dao.allMetrics()

        // Yerel id -> cid eşlemeleri; cid'i boş olan satırlara yeni cid verilir.
        val personCid = persons.associate { it.id to it.cid.ifEmpty { newCid() } }
        val medCid = meds.associate { it.id to it.cid.ifEmpty { newCid() } }

        val pArr = JSONArray().apply {
            for (p in persons) put(JSONObject().apply {
                // With Android's org.json, putting a null value removes the key. A row whose
                // referenced id is missing from these maps is therefore written without that cid
                // field.
                put("cid", personCid[p.id])
                put("name", p.name); put("colorHex", p.colorHex)
                put("hasPhone", p.hasPhone); put("sort", p.sort)
                put("birthDate", p.birthDate)
            })
        }
        val mArr = JSONArray().apply {
            for (m in meds) put(JSONObject().apply {
                put("cid", medCid[m.id])
                put("name", m.name); put("category", m.category); put("ingredient", m.ingredient)
                // Stores the enum constant's name. importJson turns only "SYRUP" back into SYRUP
                // and treats anything else as PILL.
                put("form", m.form.name); put("unit", m.unit)
                put("have", m.have); put("full", m.full); put("expiry", m.expiry)
                put("brandBg", m.brandBg); put("brandMark", m.brandMark)
                put("lookType", m.lookType); put("lookC1", m.lookC1); put("lookC2", m.lookC2)
                put("liquidHex", m.liquidHex)
                put("shared", m.shared)
                // A medicine with no owner, or whose owner is not in personCid, gets no ownerCid
                // key. Import then reads "" and sets ownerId to null.
                put("ownerCid", m.ownerId?.let { personCid[it] })
                put("doseText", m.doseText); put("scheduleText", m.scheduleText); put("nextText", m.nextText)
            })
        }
        val rArr = JSONArray().apply {
            for (r in regimens) put(JSONObject().apply {
                // A regimen with an empty cid gets a fresh one in the output only. Nothing here
                // writes it back, so each export gives such rows a different cid.
                put("cid", r.cid.ifEmpty { newCid() })
                put("medicineCid", medCid[r.medicineId])
                put("personCid", personCid[r.personId])
                put("prn", r.prn)
                put("dosePerIntake", r.dosePerIntake); put("timesCsv", r.timesCsv)
                put("meal", r.meal); put("durationDays", r.durationDays)
                put("minGapHours", r.minGapHours); put("maxPerDay", r.maxPerDay)
                put("active", r.active)
            })
        }
        val lArr = JSONArray().apply {
            for (l in logs) put(JSONObject().apply {
                put("cid", l.cid.ifEmpty { newCid() })
                put("medicineCid", medCid[l.medicineId]); put("personCid", personCid[l.personId])
                put("takenAt", l.takenAt); put("amount", l.amount)
            })
        }
        val metArr = JSONArray().apply {
            for (m in metrics) put(JSONObject().apply {
                put("cid", m.cid.ifEmpty { newCid() })
                put("personCid", personCid[m.personId]); put("takenAt", m.takenAt)
                put("weightKg", m.weightKg); put("heightCm", m.heightCm)
            })
        }

        return JSONObject().apply {
            // importJson checks only "app". It does not read "schema" or "exportedAt".
            put("app", "ecza-dolabi"); put("schema", 1)
            put("exportedAt", System.currentTimeMillis())
            put("persons", pArr); put("medicines", mArr); put("regimens", rArr)
            put("logs", lArr); put("metrics", metArr)
        }.toString(2)
    }

    /** JSON'u yükler: tablolar temizlenip sıfırdan kurulur (eklenti değil). */
    suspend fun importJson(dao: EczaDao, json: String): Result<Unit> = runCatching {
        // Malformed JSON, the require failure and any DAO exception are all caught by runCatching
        // and returned as Result.failure instead of being thrown.
        val root = JSONObject(json)
        // The marker is checked before anything is cleared, so a foreign file leaves the tables
        // untouched.
        require(root.optString("app") == "ecza-dolabi") { "Bu bir Ecza Dolabı yedeği değil." }

        // Rows that reference medicines or persons are cleared first. Medicines, which can
        // reference an owner person, come next, and persons go last.
        dao.clearRegimens()
        dao.clearLogs()
        dao.clearMetrics()
        dao.clearMedicines()
        dao.clearPersons()

        // Maps each backup person cid to the local id returned by insertPerson. Later sections use
        // it to rewrite personCid and ownerCid references.
        val pMap = HashMap<String, Long>()
        root.optJSONArray("persons")?.let { arr ->
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, and that fails the whole
                // import.
                val o = arr.getJSONObject(i)
                // Absent or empty cids are replaced with a new one, so every inserted row has a
                // non-empty cid.
                val cid = o.optString("cid").ifEmpty { newCid() }
                val id = dao.insertPerson(
                    Person(
                        name = o.optString("name", "?"), colorHex = o.optString("colorHex", "#888888"),
                        hasPhone = o.optBoolean("hasPhone", true), sort = o.optInt("sort", 0),
                        birthDate = o.optLong("birthDate", 0L), cid = cid,
                    )
                )
                // If two persons share a cid, the later insert wins. References then point to that
                // later row.
                pMap[cid] = id
            }
        }
        val mMap = HashMap<String, Long>()
        root.optJSONArray("medicines")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val cid = o.optString("cid").ifEmpty { newCid() }
                // An empty or absent ownerCid means no owner. So does an ownerCid that matched no
                // imported person, because pMap[oc] is then null.
                val oc = o.optString("ownerCid", "")
                val id = dao.insertMedicine(
                    Medicine(
                        name = o.optString("name", "İlaç"), category = o.optString("category", ""),
                        ingredient = o.optString("ingredient", ""),
                        form = if (o.optString("form") == "SYRUP") Form.SYRUP else Form.PILL,
                        unit = o.optString("unit", "tablet"),
                        have = o.optDouble("have", 0.0), full = o.optDouble("full", 0.0),
                        expiry = o.optLong("expiry", 0L),
                        brandBg = o.optString("brandBg", "#7A7A7A"), brandMark = o.optString("brandMark", ""),
                        lookType = o.optString("lookType", "round"),
                        lookC1 = o.optString("lookC1", "#EDEDE6"),
                        lookC2 = o.optString("lookC2", "#EDEDE6"),
                        liquidHex = o.optString("liquidHex", "#2E96E6"),
                        shared = o.optBoolean("shared", true),
                        ownerId = if (oc.isNotEmpty()) pMap[oc] else null,
                        doseText = o.optString("doseText", ""), scheduleText = o.optString("scheduleText", ""),
                        nextText = o.optString("nextText", "—"), cid = cid,
                    )
                )
                // Filled before the regimen and log sections, which look up medicineCid here.
                mMap[cid] = id
            }
        }
        root.optJSONArray("regimens")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Regimens whose medicine or person cid did not resolve are skipped silently. For
                // example, a row exported without "personCid" reads "" here, misses pMap and is
                // dropped.
                val medId = mMap[o.optString("medicineCid")] ?: continue
                val perId = pMap[o.optString("personCid")] ?: continue
                dao.insertRegimen(
                    Regimen(
                        medicineId = medId, personId = perId, prn = o.optBoolean("prn", false),
                        dosePerIntake = o.optDouble("dosePerIntake", 1.0),
                        timesCsv = o.optString("timesCsv", ""), meal = o.optString("meal", "sonra"),
                        durationDays = o.optInt("durationDays", 0),
                        minGapHours = o.optInt("minGapHours", 6), maxPerDay = o.optInt("maxPerDay", 3),
                        active = o.optBoolean("active", true),
                        cid = o.optString("cid").ifEmpty { newCid() },
                    )
                )
            }
        }
        root.optJSONArray("logs")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Logs follow the same rule: both references must resolve, or the row is skipped.
                val medId = mMap[o.optString("medicineCid")] ?: continue
                val perId = pMap[o.optString("personCid")] ?: continue
                dao.insertLog(
                    DoseLog(
                        medicineId = medId, personId = perId,
                        takenAt = o.optLong("takenAt", 0L), amount = o.optDouble("amount", 0.0),
                        cid = o.optString("cid").ifEmpty { newCid() },
                    )
                )
            }
        }
        root.optJSONArray("metrics")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Metrics depend only on a person. A row whose personCid is absent or unknown is
                // skipped.
                val perId = pMap[o.optString("personCid")] ?: continue
                dao.insertMetric(
                    BodyMetric(
                        personId = perId, takenAt = o.optLong("takenAt", 0L),
                        weightKg = o.optDouble("weightKg", 0.0), heightCm = o.optDouble("heightCm", 0.0),
                        cid = o.optString("cid").ifEmpty { newCid() },
                    )
                )
            }
        }
    }
}
