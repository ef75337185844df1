/*
 * Android view model that turns the Room-backed data access object into a single UI state stream
 * and routes each user action to local writes, alarm scheduling and cloud sync. Reads come from
 * DAO flows merged with the selected person id into state, plus separate metric, message and
 * household flows. Writes launch coroutines in viewModelScope that update the database first, then
 * cancel or rebuild alarms through Scheduler, then mirror the change through CloudSync, which
 * shares the same DAO and scope. Results reach the screen only through message, which the UI
 * clears with clearMessage.
 */
package com.galvavex.eczadolabi.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvavex.eczadolabi.EczaApp
import com.galvavex.eczadolabi.data.Backup
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.CloudSync
import com.galvavex.eczadolabi.data.EczaDao
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen
import com.galvavex.eczadolabi.data.TakeResult
import com.galvavex.eczadolabi.data.newCid
import com.galvavex.eczadolabi.data.seedIfEmpty
import com.galvavex.eczadolabi.data.tryTakeDose
import com.galvavex.eczadolabi.notify.Scheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class EczaViewModel(
    app: Application,
) : AndroidViewModel(app) {

    /**
     * Assumes the Application is EczaApp; any other Application subclass fails this cast when the
     * view model is created.
     */
    internal val dao: EczaDao = (app as EczaApp).db.dao()
    /**
     * CloudSync gets the same DAO and this view model's scope, so its work is cancelled when the
     * view model is cleared.
     */
    internal val cloud = CloudSync(app, dao, viewModelScope)
    /**
     * Private preferences file whose only key used here is selfCid, the cid of the user's own
     * profile.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("ecza", Context.MODE_PRIVATE)

    fun clearMessage() { message.value = null }
    /**
     * Starts as null until selectPerson sets it; it is one of the inputs combined into state.
     */
    internal val selected = MutableStateFlow<Long?>(null)

    /** Tüm ölçümler (kişi seçiciden bağımsız). */
    val allMetrics: StateFlow<List<BodyMetric>> =
        dao.metricsFlow().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Kullanıcıya gösterilecek son mesaj. */
    val message = MutableStateFlow<UiMessage?>(null)

    /** Paylaşımlı ev durumu. */
    val household: StateFlow<String?> = cloud.household

    /**
     * Any emission from the five inputs rebuilds the state through combineUiState. Upstream
     * collection stops five seconds after the last subscriber leaves, and UiState() is served
     * until the first combined value arrives.
     */
    val state: StateFlow<UiState> =
        combine(
            dao.persons(), dao.medicines(), dao.regimens(), dao.recentLogsFlow(80), selected,
        ) { persons, meds, regs, logs, sel -> combineUiState(persons, meds, regs, logs, sel) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState())

    init {
        // Notifications are rescheduled every time this view model is created, after the sample
        // data of the first open.
        viewModelScope.launch { seedIfEmpty(dao); Scheduler.reschedule(getApplication()) }
    }

    fun selectPerson(id: Long) { selected.value = id }

    // ---------- Profil oluşturma (ilk kurulum) ----------
    /** İlk kurulumda kullanıcının kendi profilini oluşturur. */
    fun createSelfProfile(name: String, birthDate: Long, weightKg: Double, heightCm: Double) {
        // The cid is created and written to prefs synchronously, before the coroutine runs, so
        // selfCid is set even if the insert is still pending. The same cid is passed to the
        // profile, which lets deletePerson match it later.
        val cid = newCid()
        prefs.edit().putString("selfCid", cid).apply()
        viewModelScope.launch { createSelfProfile(name, birthDate, cid, weightKg, heightCm) }
    }

    fun addPerson(name: String, colorHex: String, birthDate: Long = 0, hasPhone: Boolean = false) =
        viewModelScope.launch { savePerson(name, colorHex, hasPhone, birthDate) }

    /** Var olan kişiyi güncelle. */
    fun updatePerson(p: Person) = viewModelScope.launch { updatePersonAndPush(p, this@EczaViewModel) }

    /** Yeni ölçüm ekle (kilo + boy). */
    fun addMetric(personId: Long, weightKg: Double, heightCm: Double, takenAt: Long) =
        viewModelScope.launch { saveMetric(personId, takenAt, weightKg, heightCm) }

    /** Ölçümü sil. */
    fun deleteMetric(m: BodyMetric) = viewModelScope.launch {
        // Local row goes first and the cloud copy second, so the screen updates without waiting on
        // the network.
        dao.deleteMetric(m.id)
        cloud.deleteMetricCloud(m)
    }

    fun deletePerson(p: Person) = viewModelScope.launch {
        // Refuses to delete the last person, so the database always keeps at least one profile.
        if (dao.personCount() <= 1) {
            message.value = UiMessage("En az bir kişi kalmalı.", isError = true); return@launch
        }
        // Takvim bildirimlerini iptal et (orphan regimen olmasın)
        val orphanRegs = dao.regimensForPerson(p.id)
        orphanRegs.forEach { Scheduler.cancel(getApplication(), it) }
        dao.deleteRegimensForPerson(p.id)
        // Backend tarafı: silinen rejimen + ilaç + kişi de sunucudan düşsün
        orphanRegs.forEach { cloud.deleteRegimenCloud(it) }
        // Kişiye ait ilaçları sil
        val orphanMeds = dao.medicinesOwnedBy(p.id).filter { it.ownerId == p.id }
        orphanMeds.forEach { dao.deleteMedicine(it.id); cloud.deleteMedicineCloud(it) }
        // Bu kişinin ölçümlerini sil
        val orphanMetrics = dao.metricsForPersonList(p.id)
        dao.deleteMetricsForPerson(p.id)
        orphanMetrics.forEach { cloud.deleteMetricCloud(it) }
        dao.deletePerson(p.id)
        cloud.deletePersonCloud(p)
        // Forgets the self profile marker when that profile is the one removed.
        if (prefs.getString("selfCid", null) == p.cid) prefs.edit().remove("selfCid").apply()
        if (selected.value == p.id)
            // Falls back to the first remaining person so the selector never points at a deleted
            // id.
            selected.value = dao.allPersons().firstOrNull()?.id
        message.value = UiMessage("🗑️ ${p.name} silindi", isError = false)
    }

    fun takeDose(m: Medicine) = viewModelScope.launch {
        // Reads the selected id from the current state snapshot; before state has a first value
        // this is the UiState() default.
        val who = state.value.selectedId
        val result = tryTakeDose(dao, m.id, who)
        message.value = when (result) {
            is TakeResult.Allowed ->
                UiMessage("✓ Alındı · ${fmtNum(result.newHave)} ${m.unit} kaldı", isError = false)
            is TakeResult.TooEarly ->
                UiMessage("⛔ Çok erken! En az ${result.hoursLeft} saat sonra alabilirsin.", isError = true)
            is TakeResult.DailyLimit ->
                UiMessage("⛔ Günlük sınır doldu (en çok ${result.max}). Fazla almamak için engellendi.", isError = true)
            // NoMed clears any current message instead of showing one.
            TakeResult.NoMed -> null
        }
        if (result is TakeResult.Allowed) {
            // Güncel stoku ve alınan dozu buluta gönder
            dao.medicineById(m.id)?.let { cloud.pushMedicine(it) }
            // A log is pushed only when a person is selected, using the latest log for this
            // medicine and person.
            who?.let { dao.lastLog(m.id, it)?.let { log -> cloud.pushLog(log) } }
        }
    }

    fun adjust(m: Medicine, delta: Double) = viewModelScope.launch {
        adjustMedicine(m, delta)
    }

    fun addMedicine(m: Medicine) = viewModelScope.launch {
        // A blank name is dropped silently, with no message.
        if (m.name.isBlank()) return@launch
        val saved = m.copy(cid = newCid())
        val newId = dao.insertMedicine(saved)
        // Re-reading by the returned row id makes sure the pushed medicine carries its database
        // id.
        dao.medicineById(newId)?.let { cloud.pushMedicine(it) }
    }

    fun delete(m: Medicine) = viewModelScope.launch {
        // Regimens are loaded first so their alarms can be cancelled and their cloud copies
        // removed after the local rows are gone.
        val regs = dao.regimensForMed(m.id)
        regs.forEach { Scheduler.cancel(getApplication(), it) }
        dao.deleteRegimensForMed(m.id); dao.deleteMedicine(m.id)
        // Bulutta da temizle
        regs.forEach { cloud.deleteRegimenCloud(it) }
        cloud.deleteMedicineCloud(m)
        message.value = UiMessage("🗑️ ${m.name} silindi", isError = false)
    }

    /** Aynı ilaç ve kişi için rejimen varsa günceller, yoksa yenisini ekler. */
    fun saveRegimen(r: Regimen) = viewModelScope.launch {
        // At most one regimen is kept per medicine and person pair. An update keeps the stored id
        // and cid so the cloud update targets the same record, and a fresh cid is minted only if
        // the stored one is blank.
        val existing = dao.regimenFor(r.medicineId, r.personId)
        val regimen = if (existing != null) {
            r.copy(id = existing.id, cid = existing.cid.ifBlank { newCid() })
        } else {
            r.copy(cid = newCid())
        }
        if (existing == null) dao.insertRegimen(regimen) else dao.updateRegimen(regimen)
        // Rebuilds all alarms rather than just this regimen's, so a changed schedule replaces the
        // old one.
        Scheduler.reschedule(getApplication())
        cloud.pushRegimen(regimen)
    }

    /* ---------- Ev Paylaşımı ---------- */

    fun createHousehold() = viewModelScope.launch {
        // Progress text shown right away; either result branch overwrites it.
        message.value = UiMessage("Ev oluşturuluyor…", isError = false)
        cloud.createHousehold()
            .onSuccess { code ->
                message.value = UiMessage("✓ Ev kuruldu · kod: $code", isError = false)
            }
            .onFailure {
                message.value = UiMessage("Ev kurulamadı. İnterneti kontrol et.", isError = true)
            }
    }

    fun joinHousehold(code: String) = viewModelScope.launch {
        message.value = UiMessage("Eve katılınıyor…", isError = false)
        cloud.joinHousehold(code)
            .onSuccess {
                message.value = UiMessage("✓ Eve katıldın", isError = false)
            }
            .onFailure { e ->
                val msg = when {
                    // A failure whose message contains ev-yok gets the not-found text; any other
                    // failure, including one without a message, gets the generic text.
                    e.message?.contains("ev-yok") == true -> "Bu kodla ev bulunamadı."
                    else -> "Katılınamadı. Kodu ve interneti kontrol et."
                }
                message.value = UiMessage(msg, isError = true)
            }
    }

    fun leaveHousehold() = viewModelScope.launch {
        // The success message is set only after cloud.leaveHousehold returns.
        cloud.leaveHousehold()
        message.value = UiMessage("Evden çıkıldı (bu telefonda yerel kaldı).", isError = false)
    }

    /* ---------- Yedekleme / Geri yükleme ---------- */

    /** Tüm yerel veriyi JSON olarak seçilen dosyaya kaydet. */
    fun exportBackupTo(uri: Uri) = viewModelScope.launch {
        // Any exception while building the JSON or writing it becomes false.
        val ok = runCatching {
            val json = Backup.exportJson(dao)
            // The file write runs on the IO dispatcher. The result is true only when an output
            // stream could be opened; a null stream yields false.
            withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver
                    .openOutputStream(uri)?.bufferedWriter()?.use { it.write(json) } != null
            }
        }.getOrDefault(false)
        message.value = if (ok) UiMessage("✓ Yedek kaydedildi", isError = false)
                       else UiMessage("Yedek kaydedilemedi.", isError = true)
    }

    /** JSON yedekten geri yükle; başarılıysa veriyi buluta yeniden gönderir
     *  ve bildirimleri yeniden kurar. */
    fun importBackupFrom(uri: Uri) = viewModelScope.launch {
        // Snapshot of the regimens from before the import, kept so their alarms can be cancelled
        // once the import has replaced them.
        val oldRegimens = dao.allRegimens()
        val result = runCatching {
            // A null input stream throws through error, which the surrounding runCatching records
            // as a failure.
            val json = withContext(Dispatchers.IO) {
                getApplication<Application>().contentResolver
                    .openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                  ?: error("Dosya okunamadı")
            }
            // getOrThrow turns a failed import Result into a failure of the outer result.
            Backup.importJson(dao, json).getOrThrow()
        }
        // Only a successful import uploads data again, cancels the old alarms and then schedules
        // alarms from the imported regimens. On failure the old alarms are left as they were.
        if (result.isSuccess) {
            // Bulut durumunu güncelle
            cloud.resyncUp()
            // Eski kayıtların alarmlarını sil, schedule'ları yeniden kur
            oldRegimens.forEach { Scheduler.cancel(getApplication(), it) }
            Scheduler.reschedule(getApplication())
            message.value = UiMessage("✓ Yedek geri yüklendi", isError = false)
        } else {
            message.value = UiMessage("Geri yüklenemedi — dosya geçersiz olabilir.", isError = true)
        }
    }
}
