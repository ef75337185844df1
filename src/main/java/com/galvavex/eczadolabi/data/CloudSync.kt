/*
 * Keeps a local database, reached through EczaDao, in step with Firestore collections under
 * households/<code>. Creating or joining a household stores the code in preferences and in the
 * household flow, uploads every local row and then starts one snapshot listener per collection.
 * Each listener stores its collection's latest documents in a volatile map and launches rebuild.
 * Rebuild, one run at a time under the mutex, upserts those documents into the local tables and
 * deletes local rows the household no longer holds. Local edits go up through the push methods,
 * which hold each cid in pending until its write succeeds, so rebuild keeps rows not yet
 * confirmed.
 */
package com.galvavex.eczadolabi.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.galvavex.eczadolabi.notify.Scheduler
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Paylaşımlı ev için Firestore eşitleme.
 * Anonim giriş + paylaşımlı ev kodu. Kod yoksa pasif.
 */
class CloudSync(
    context: Context,
    private val dao: EczaDao,
    private val scope: CoroutineScope,
) {
    private val app = context.applicationContext
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * The "ecza" file and its "householdId" key are also read directly by pushTakenDose, which
     * needs no CloudSync instance, so both names must stay the same in both places.
     */
    private val prefs = app.getSharedPreferences("ecza", Context.MODE_PRIVATE)

    /**
     * Starts from the saved code, so a household joined in an earlier run is picked up again by
     * init.
     */
    private val _household = MutableStateFlow<String?>(prefs.getString("householdId", null))
    val household: StateFlow<String?> = _household
    /**
     * True as soon as a code is held, even if sign-in or the listeners failed.
     */
    val active: Boolean get() = _household.value != null

    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Serializes rebuilds: every snapshot launches its own rebuild, and without the lock their
     * upserts and prunes could interleave.
     */
    private val mutex = Mutex()
    /**
     * A concurrent set because push coroutines and rebuild touch it from different threads.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()

    // Son uzak anlık görüntüler (belge id -> belge); rebuild bunlardan yerel veritabanını kurar.
    // Null until the collection's first snapshot (and after stop): nothing is pruned against it.
    @Volatile private var cPersons: Map<String, DocumentSnapshot>? = null
    @Volatile private var cMeds: Map<String, DocumentSnapshot>? = null
    @Volatile private var cRegs: Map<String, DocumentSnapshot>? = null
    /**
     * Starts empty rather than null because logs are never pruned, so there is no first-snapshot
     * state to tell apart.
     */
    @Volatile private var cLogs: Map<String, DocumentSnapshot> = emptyMap()
    @Volatile private var cMetrics: Map<String, DocumentSnapshot>? = null

    /**
     * Any failure in sign-in or in starting listeners is dropped here, and the household code
     * stays set.
     */
    init { _household.value?.let { hid -> scope.launch { runCatching { ensureSignedIn(); startSync(hid) } } } }

    private suspend fun ensureSignedIn() {
        // An existing user, anonymous or not, is reused. A new anonymous sign-in happens only when
        // none is present.
        if (auth.currentUser == null) auth.signInAnonymously().await()
    }

    // Ev kodu eve katılmaya yeter; bu yüzden güvenli rastgele kaynaktan üretilir.
    private fun genCode(): String {
        // 32 symbols over 8 picks give 32^8 = 2^40 possible codes.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val rnd = SecureRandom().asKotlinRandom()
        return (1..8).map { chars.random(rnd) }.joinToString("")
    }

    private fun col(hid: String, name: String) = db.collection("households").document(hid).collection(name)

    /**
     * Order: sign in, create the household document with this uid as its only member, save the
     * code, push local rows, then listen. Pushing first puts every cid into pending before the
     * first snapshot can trigger a prune. A failure after the save leaves the code stored, but
     * still returns a failure.
     */
    suspend fun createHousehold(): Result<String> = runCatching {
        ensureSignedIn()
        val uid = auth.currentUser!!.uid
        val code = genCode()
        db.collection("households").document(code).set(
            mapOf("createdAt" to System.currentTimeMillis(), "members" to listOf(uid))
        ).await()
        prefs.edit().putString("householdId", code).apply()
        _household.value = code
        pushAllLocal(code)
        startSync(code)
        code
    }

    suspend fun joinHousehold(codeRaw: String): Result<Unit> = runCatching {
        // For example, " ab12cdef " becomes "AB12CDEF". A code shorter than 4 characters fails
        // through require with "kod-kisa".
        val code = codeRaw.trim().uppercase()
        require(code.length >= 4) { "kod-kisa" }
        ensureSignedIn()
        val uid = auth.currentUser!!.uid
        // Checked first so that a missing household fails with "ev-yok" rather than with the error
        // Firestore gives for updating a missing document.
        val exists = db.collection("households").document(code).get().await().exists()
        if (!exists) throw IllegalArgumentException("ev-yok")
        db.collection("households").document(code)
            .update("members", FieldValue.arrayUnion(uid)).await()
        prefs.edit().putString("householdId", code).apply()
        _household.value = code
        // The device's own rows are uploaded into the joined household, merging them with what it
        // already holds.
        pushAllLocal(code)
        startSync(code)
    }

    /**
     * Only stops listening and forgets the code. Local rows stay, and the uid stays in the
     * household's members list.
     */
    suspend fun leaveHousehold() {
        stop()
        prefs.edit().remove("householdId").apply()
        _household.value = null
    }

    private fun stop() {
        listeners.forEach { it.remove() }; listeners.clear()
        // Back to null so that a rebuild still queued after stop deletes nothing.
        cPersons = null
        cMeds = null
        cRegs = null
        cLogs = emptyMap()
        cMetrics = null
    }

    private fun startSync(hid: String) {
        // Clears the previous household's listeners and maps, so switching codes never mixes two
        // households.
        stop()
        listeners += col(hid, "persons").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            cPersons = snap.documents.associateBy { it.id }
            scope.launch { rebuild() }
        }
        listeners += col(hid, "medicines").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            cMeds = snap.documents.associateBy { it.id }
            scope.launch { rebuild() }
        }
        listeners += col(hid, "regimens").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            cRegs = snap.documents.associateBy { it.id }
            scope.launch { rebuild() }
        }
        listeners += col(hid, "logs").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            cLogs = snap.documents.associateBy { it.id }
            scope.launch { rebuild() }
        }
        listeners += col(hid, "metrics").addSnapshotListener { snap, _ ->
            if (snap == null) return@addSnapshotListener
            cMetrics = snap.documents.associateBy { it.id }
            scope.launch { rebuild() }
        }
    }

    /**
     * Runs on IO. Order matters: medicines resolve their owner through persons, and regimens and
     * logs need both medicines and persons already local. A row whose parent is missing is
     * skipped, and it is tried again on the next rebuild, because every rebuild replays the full
     * maps.
     */
    private suspend fun rebuild() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The volatile maps are read once, so the upserts work on one set even if a
                // listener swaps a map in the middle of the rebuild.
                val persons = cPersons.orEmpty()
                val meds = cMeds.orEmpty()
                val regs = cRegs.orEmpty()
                val logs = cLogs
                val metrics = cMetrics.orEmpty()
                persons.values.forEach { upsertPerson(it) }
                meds.values.forEach { upsertMed(it) }
                regs.values.forEach { upsertReg(it) }
                logs.values.forEach { upsertLog(it) }
                metrics.values.forEach { upsertMetric(it) }
                // The lambdas read the live maps, not the copies above, so a newer snapshot
                // decides what is deleted.
                pruneMissing({ cPersons?.keys }, set = dao::allPersons, cidOf = { it.cid }, del = { dao.deletePersonByCid(it.cid) })
                pruneMissing({ cMeds?.keys }, set = dao::allMedicines, cidOf = { it.cid }, del = { dao.deleteMedicineByCid(it.cid) })
                pruneMissing({ cRegs?.keys }, set = dao::allRegimens, cidOf = { it.cid }, del = {
                    Scheduler.cancel(app, it)
                    dao.deleteRegimenByCid(it.cid)
                })
                pruneMissing({ cMetrics?.keys }, set = dao::allMetrics, cidOf = { it.cid }, del = { dao.deleteMetricByCid(it.cid) })
            }
            // Outside the lock, so it runs once after every rebuild, including rebuilds that
            // changed nothing.
            Scheduler.reschedule(app)
        }
    }

    // Uzak sette artık bulunmayan yerel satırları sil (uzakta silinen persons/medicines/regimens/metrics).
    // pending = az once gonderilen satirlar; uzak snapshot'a henuz dusmemis cid'leri silmez.
    private suspend fun <T> pruneMissing(remote: () -> Set<String>?, set: suspend () -> List<T>, cidOf: (T) -> String, del: suspend (T) -> Unit) {
        for (l in set()) {
            val c = cidOf(l)
            // Rows with an empty cid were never uploaded, and rows in pending have a write in
            // flight that the snapshot may not show yet, or one that failed. Both stay, so only
            // rows removed remotely are deleted. The latest remote set is read after pending: a
            // write that finished during this pass is in it, though not in the maps the pass began
            // with. Without a snapshot of the collection (not yet received, or sync stopped)
            // nothing is deleted.
            if (c.isNotEmpty() && c !in pending && remote()?.contains(c) == false) del(l)
        }
    }

    private suspend fun upsertPerson(d: DocumentSnapshot) {
        val cid = d.id
        // The matching local id is passed on, with 0L when this cid has no row yet. Missing fields
        // fall back to the defaults below.
        val existing = dao.personByCid(cid)
        dao.insertPerson(Person(
            id = existing?.id ?: 0L, name = d.getString("name") ?: "?",
            colorHex = d.getString("colorHex") ?: "#888888", hasPhone = d.getBoolean("hasPhone") ?: true,
            sort = (d.getLong("sort") ?: 0L).toInt(), birthDate = d.getLong("birthDate") ?: 0L, cid = cid,
        ))
    }

    private suspend fun upsertMed(d: DocumentSnapshot) {
        val cid = d.id
        val loc = dao.medicineByCid(cid)
        val ownerCid = d.getString("ownerCid")
        // Null when the document has no owner or the owner person is not yet local. The medicine
        // is still written, with no owner.
        val ownerLocal = ownerCid?.let { dao.personByCid(it)?.id }
        dao.insertMedicine(Medicine(
            id = loc?.id ?: 0L, name = d.getString("name") ?: "İlaç",
            category = d.getString("category") ?: "", ingredient = d.getString("ingredient") ?: "",
            form = if (d.getString("form") == "SYRUP") Form.SYRUP else Form.PILL,
            unit = d.getString("unit") ?: "tablet",
            have = d.getDouble("have") ?: 0.0, full = d.getDouble("full") ?: 0.0,
            brandBg = d.getString("brandBg") ?: "#7A7A7A", brandMark = d.getString("brandMark") ?: "",
            lookType = d.getString("lookType") ?: "round",
            lookC1 = d.getString("lookC1") ?: "#EDEDE6", lookC2 = d.getString("lookC2") ?: "#EDEDE6",
            liquidHex = d.getString("liquidHex") ?: "#2E96E6",
            shared = d.getBoolean("shared") ?: true, cid = cid, ownerId = ownerLocal,
            doseText = d.getString("doseText") ?: "",
            scheduleText = d.getString("scheduleText") ?: "",
            nextText = d.getString("nextText") ?: "—",
            expiry = d.getLong("expiry") ?: 0L,
        ))
    }

    private suspend fun upsertReg(d: DocumentSnapshot) {
        val cid = d.id
        // Returns without writing when either parent cannot be resolved locally. A later rebuild
        // writes it once both parents exist.
        val medicineLocal = d.getString("medicineCid")?.let { dao.medicineByCid(it)?.id } ?: return
        val personLocal = d.getString("personCid")?.let { dao.personByCid(it)?.id } ?: return
        val loc = dao.regimenByCid(cid)
        dao.insertRegimen(Regimen(
            id = loc?.id ?: 0L, medicineId = medicineLocal, personId = personLocal,
            prn = d.getBoolean("prn") ?: false, dosePerIntake = d.getDouble("dosePerIntake") ?: 1.0,
            timesCsv = d.getString("timesCsv") ?: "", meal = d.getString("meal") ?: "sonra",
            durationDays = (d.getLong("durationDays") ?: 0L).toInt(),
            minGapHours = (d.getLong("minGapHours") ?: 6L).toInt(),
            maxPerDay = (d.getLong("maxPerDay") ?: 3L).toInt(),
            active = d.getBoolean("active") ?: true, cid = cid,
        ))
    }

    private suspend fun upsertLog(d: DocumentSnapshot) {
        val cid = d.id
        // Insert-only: once a cid is present locally, later remote changes to that log are
        // ignored. upsertMetric does the same.
        if (dao.logByCid(cid) != null) return
        val medicine = d.getString("medicineCid")?.let { dao.medicineByCid(it)?.id } ?: return
        val person = d.getString("personCid")?.let { dao.personByCid(it)?.id } ?: return
        dao.insertLog(DoseLog(medicineId = medicine, personId = person, takenAt = d.getLong("takenAt") ?: 0L,
            amount = d.getDouble("amount") ?: 0.0, cid = cid))
    }

    private suspend fun upsertMetric(d: DocumentSnapshot) {
        val cid = d.id
        if (dao.metricByCid(cid) != null) return
        val person = d.getString("personCid")?.let { dao.personByCid(it)?.id } ?: return
        dao.insertMetric(BodyMetric(
            personId = person, takenAt = d.getLong("takenAt") ?: 0L,
            weightKg = d.getDouble("weightKg") ?: 0.0, heightCm = d.getDouble("heightCm") ?: 0.0, cid = cid,
        ))
    }

    private suspend fun pushAllLocal(hid: String) {
        // The push calls only launch their writes, so this returns before any upload finishes.
        // Each cid is still in pending by the time it returns.
        dao.allPersons().forEach { pushPerson(it) }
        dao.allMedicines().forEach { pushMedicine(it) }
        dao.allRegimens().forEach { pushRegimen(it) }
        dao.allLogs().forEach { pushLog(it) }
        dao.allMetrics().forEach { pushMetric(it) }
    }

    fun pushPerson(p: Person) {
        // Does nothing with no household, or when the row has no cid yet.
        val hid = _household.value ?: return
        if (p.cid.isEmpty()) return
        // Added before the launch and removed once the write succeeds. A failed write keeps it, so
        // a rebuild does not delete the local row that never reached the household.
        pending += p.cid
        scope.launch {
            try {
                col(hid, "persons").document(p.cid).set(mapOf(
                    "name" to p.name, "colorHex" to p.colorHex, "hasPhone" to p.hasPhone,
                    "sort" to p.sort, "birthDate" to p.birthDate)).await()
                // Reached only after the write succeeds. Any exception keeps the cid in pending
                // for the life of this instance.
                pending -= p.cid
            } catch (e: Exception) {
                // gönderim hatası sessizce yutulur
            }
        }
    }

    fun pushMedicine(m: Medicine) {
        val hid = _household.value ?: return
        if (m.cid.isEmpty()) return
        pending += m.cid
        scope.launch {
            try {
                col(hid, "medicines").document(m.cid).set(medFields(dao, m)).await()
                pending -= m.cid
            } catch (e: Exception) {
                // gönderim hatası sessizce yutulur
            }
        }
    }

    fun pushRegimen(r: Regimen) {
        val hid = _household.value ?: return
        if (r.cid.isEmpty()) return
        pending += r.cid
        scope.launch {
            try {
                col(hid, "regimens").document(r.cid).set(mapOf(
                    "medicineCid" to dao.medicineById(r.medicineId)?.cid, "personCid" to dao.personById(r.personId)?.cid,
                    "prn" to r.prn, "dosePerIntake" to r.dosePerIntake, "timesCsv" to r.timesCsv, "meal" to r.meal,
                    "durationDays" to r.durationDays, "minGapHours" to r.minGapHours, "maxPerDay" to r.maxPerDay,
                    "active" to r.active)).await()
                pending -= r.cid
            } catch (e: Exception) {
                // gönderim hatası sessizce yutulur
            }
        }
    }

    fun pushLog(l: DoseLog) {
        val hid = _household.value ?: return
        if (l.cid.isEmpty()) return
        pending += l.cid
        scope.launch {
            try {
                col(hid, "logs").document(l.cid).set(logFields(dao, l)).await()
                pending -= l.cid
            } catch (e: Exception) {
                // gönderim hatası sessizce yutulur
            }
        }
    }

    fun deleteMedicineCloud(m: Medicine) {
        val hid = _household.value ?: return
        if (m.cid.isEmpty()) return
        // Not awaited and not tracked in pending. A failure goes unseen, and the local deletion is
        // left to the caller.
        col(hid, "medicines").document(m.cid).delete()
    }

    fun deleteRegimenCloud(r: Regimen) {
        val hid = _household.value ?: return
        if (r.cid.isEmpty()) return
        col(hid, "regimens").document(r.cid).delete()
    }

    fun deletePersonCloud(p: Person) {
        val hid = _household.value ?: return
        if (p.cid.isEmpty()) return
        col(hid, "persons").document(p.cid).delete()
    }

    fun pushMetric(m: BodyMetric) {
        val hid = _household.value ?: return
        if (m.cid.isEmpty()) return
        pending += m.cid
        scope.launch {
            try {
                col(hid, "metrics").document(m.cid).set(mapOf(
                    "personCid" to dao.personById(m.personId)?.cid, "takenAt" to m.takenAt,
                    "weightKg" to m.weightKg, "heightCm" to m.heightCm)).await()
                pending -= m.cid
            } catch (e: Exception) {
                // gönderim hatası sessizce yutulur
            }
        }
    }

    fun deleteMetricCloud(m: BodyMetric) {
        val hid = _household.value ?: return
        if (m.cid.isEmpty()) return
        col(hid, "metrics").document(m.cid).delete()
    }

    /**
     * Fire-and-forget re-upload of all local rows, with failures ignored.
     */
    fun resyncUp() {
        val hid = _household.value ?: return
        scope.launch { runCatching { pushAllLocal(hid) } }
    }

    companion object {
        private suspend fun medFields(dao: EczaDao, m: Medicine): Map<String, Any?> {
            // Turns the local owner id back into the owner's cid, so other devices can map it to
            // their own ids in upsertMed.
            val ownerCid = m.ownerId?.let { dao.personById(it)?.cid }
            return mapOf(
                "name" to m.name, "category" to m.category, "ingredient" to m.ingredient,
                "form" to m.form.name, "unit" to m.unit,
                "have" to m.have, "full" to m.full, "expiry" to m.expiry,
                "brandBg" to m.brandBg, "brandMark" to m.brandMark,
                "lookType" to m.lookType, "lookC1" to m.lookC1, "lookC2" to m.lookC2,
                "liquidHex" to m.liquidHex, "shared" to m.shared,
                "ownerCid" to ownerCid,
                "doseText" to m.doseText, "scheduleText" to m.scheduleText, "nextText" to m.nextText,
            )
        }

        private suspend fun logFields(dao: EczaDao, l: DoseLog) = mapOf(
            "medicineCid" to dao.medicineById(l.medicineId)?.cid,
            "personCid" to dao.personById(l.personId)?.cid,
            "takenAt" to l.takenAt, "amount" to l.amount,
        )

        // Alınan dozu (ilaç + kişinin son logu) doğrudan buluta gönderir; hatalar sessizce yutulur.
        suspend fun pushTakenDose(context: Context, dao: EczaDao, medId: Long, personId: Long?) {
            val hid = context.applicationContext.getSharedPreferences("ecza", Context.MODE_PRIVATE)
                .getString("householdId", null) ?: return
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser == null) runCatching { auth.signInAnonymously().await() }
            val house = FirebaseFirestore.getInstance().collection("households").document(hid)
            // The medicine goes up whole, so fields such as have reach the household along with
            // the dose.
            dao.medicineById(medId)?.takeIf { it.cid.isNotEmpty() }?.let { med ->
                runCatching { house.collection("medicines").document(med.cid).set(medFields(dao, med)).await() }
            }
            // Without a person only the medicine is sent. A missing or cid-less latest log stops
            // here.
            val pid = personId ?: return
            val log = dao.lastLog(medId, pid)?.takeIf { it.cid.isNotEmpty() } ?: return
            runCatching { house.collection("logs").document(log.cid).set(logFields(dao, log)).await() }
        }
    }
}
