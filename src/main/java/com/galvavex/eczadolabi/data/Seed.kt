/*
 * Fills an empty database with sample household data on first run: three people, ten medicines and
 * nine dosing plans. Inserts follow dependency order, because each medicine's ownerId comes from a
 * returned person id and each plan's medicineId and personId come from returned ids of both. Every
 * inserted row gets its own fresh cid from newCid(), while id stays 0 for auto-generation.
 */
package com.galvavex.eczadolabi.data

/** İlk açılışta örnek veri. Odadaki 'person' satırı yoksa ekler. */
suspend fun seedIfEmpty(dao: EczaDao) {
    // Only the person count is checked: once at least one person row exists the function returns
    // without touching any table, so calling it on every start inserts the sample set only while
    // no person exists.
    if (dao.personCount() > 0) return

    // The returned Long is kept and reused as ownerId for Ali's medicines and as personId in his
    // plans; sort values 0, 1 and 2 follow insertion order.
    val ali = dao.insertPerson(Person(name = "Ali", colorHex = "#0E8F7E", sort = 0, cid = newCid()))
    // Ayşe's id owns the three syrup-form medicines that end up at ids[4], ids[5] and ids[6].
    val ayse = dao.insertPerson(Person(name = "Ayşe", colorHex = "#C65D9E", sort = 1, cid = newCid()))
    // Dede is the only seeded person with hasPhone false; the other two keep the default true.
    val dede = dao.insertPerson(Person(name = "Dede", colorHex = "#C07B2A", hasPhone = false, sort = 2, cid = newCid()))

    // Her ilaç bir kez; insertMedicine gerçek id (rowid) döner.
    val defs = listOf(
        Medicine(name = "Augmentin 1000 mg", category = "Antibiyotik", ingredient = "amoksisilin klavulanat", form = Form.PILL, unit = "tablet", have = 14.0, full = 28.0, brandBg = "#1E73BE", brandMark = "Au", lookType = "oval", lookC1 = "#ECEAE1", lookC2 = "#ECEAE1", shared = false, ownerId = ali, doseText = "1 tablet", scheduleText = "Günde 2 kez · yemekten sonra", nextText = "13:00"),
        Medicine(name = "Nexium 40 mg", category = "Mide", ingredient = "esomeprazol", form = Form.PILL, unit = "kapsül", have = 22.0, full = 28.0, brandBg = "#5B3E9E", brandMark = "Nx", lookType = "capsule", lookC1 = "#5B3E9E", lookC2 = "#E7B52C", shared = false, ownerId = ali, doseText = "1 kapsül", scheduleText = "Günde 1 kez · sabah aç karnına", nextText = "Alındı"),
        Medicine(name = "Atorlip 20 mg", category = "Kolesterol", ingredient = "atorvastatin", form = Form.PILL, unit = "tablet", have = 9.0, full = 30.0, brandBg = "#0E8F7E", brandMark = "At", lookType = "round", lookC1 = "#F2F0EA", lookC2 = "#F2F0EA", shared = false, ownerId = ali, doseText = "1 tablet", scheduleText = "Günde 1 kez · akşam", nextText = "21:00"),
        Medicine(name = "Parol 500 mg", category = "Ağrı kesici", ingredient = "parasetamol", form = Form.PILL, unit = "tablet", have = 4.0, full = 20.0, brandBg = "#D23B3B", brandMark = "P", lookType = "oval", lookC1 = "#F5F3ED", lookC2 = "#F5F3ED", shared = true, ownerId = null, doseText = "Gerekince", scheduleText = "En çok günde 3 · arada en az 6 saat", nextText = "Gerekince"),
        Medicine(name = "Augmentin BID şurup", category = "Antibiyotik", ingredient = "amoksisilin klavulanat", form = Form.SYRUP, unit = "mL", have = 62.0, full = 100.0, brandBg = "#1E73BE", brandMark = "Au", liquidHex = "#E8D59B", shared = false, ownerId = ayse, doseText = "5 mL", scheduleText = "Günde 2 kez · yemekten sonra", nextText = "14:00"),
        Medicine(name = "Ferrum şurup", category = "Demir", ingredient = "demir", form = Form.SYRUP, unit = "mL", have = 30.0, full = 150.0, brandBg = "#2E8B57", brandMark = "Fe", liquidHex = "#6B4327", shared = false, ownerId = ayse, doseText = "5 mL", scheduleText = "Günde 1 kez · C vitamini ile", nextText = "19:00"),
        Medicine(name = "D-Vit damla", category = "Vitamin", ingredient = "d3 vitamini", form = Form.SYRUP, unit = "mL", have = 7.0, full = 10.0, brandBg = "#E08A1E", brandMark = "D", liquidHex = "#E0A43A", shared = false, ownerId = ayse, doseText = "3 damla", scheduleText = "Günde 1 kez", nextText = "09:00"),
        Medicine(name = "Coraspin 100 mg", category = "Kan sulandırıcı", ingredient = "asetilsalisilik asit", form = Form.PILL, unit = "tablet", have = 18.0, full = 30.0, brandBg = "#C0392B", brandMark = "Co", lookType = "round", lookC1 = "#F2F0EA", lookC2 = "#F2F0EA", shared = false, ownerId = dede, doseText = "1 tablet", scheduleText = "Günde 1 kez · öğle", nextText = "13:00"),
        Medicine(name = "Diovan 160 mg", category = "Tansiyon", ingredient = "valsartan", form = Form.PILL, unit = "tablet", have = 5.0, full = 28.0, brandBg = "#C05B2A", brandMark = "Dv", lookType = "oval", lookC1 = "#D98B5A", lookC2 = "#D98B5A", shared = false, ownerId = dede, doseText = "1 tablet", scheduleText = "Günde 1 kez · sabah", nextText = "08:00"),
        Medicine(name = "Minoset 500 mg", category = "Ağrı kesici", ingredient = "parasetamol", form = Form.PILL, unit = "tablet", have = 10.0, full = 20.0, brandBg = "#2E8B57", brandMark = "Mi", lookType = "round", lookC1 = "#F2F0EA", lookC2 = "#F2F0EA", shared = true, ownerId = null, doseText = "Gerekince", scheduleText = "", nextText = "Gerekince"),
    )
    // map inserts one at a time in list order, so ids[i] belongs to defs[i]: ids[3] is Parol 500
    // mg and ids[9] is Minoset 500 mg, the two shared entries with ownerId null. copy replaces
    // only cid. No plan below references ids[5] or ids[9], so those two medicines are stored
    // without a regimen.
    val ids = defs.map { dao.insertMedicine(it.copy(cid = newCid())) }  // ids[0..9]

    // Planlar — kişi ve ilaç eşleşmeleri.
    val regs = listOf(
        // Ali
        Regimen(medicineId = ids[0], personId = ali, timesCsv = "09:00,21:00", meal = "sonra", dosePerIntake = 1.0, durationDays = 7),
        Regimen(medicineId = ids[1], personId = ali, timesCsv = "08:00", meal = "ac", dosePerIntake = 1.0),
        Regimen(medicineId = ids[2], personId = ali, timesCsv = "21:00", meal = "yemekle", dosePerIntake = 1.0),
        Regimen(medicineId = ids[3], personId = ali, prn = true, dosePerIntake = 2.0, minGapHours = 6, maxPerDay = 3),
        // Dede
        Regimen(medicineId = ids[3], personId = dede, prn = true, dosePerIntake = 1.0, minGapHours = 8, maxPerDay = 2),
        // Ayşe
        Regimen(medicineId = ids[4], personId = ayse, timesCsv = "09:00,21:00", meal = "sonra", dosePerIntake = 5.0, durationDays = 10),
        Regimen(medicineId = ids[6], personId = ayse, timesCsv = "09:00", meal = "farketmez", dosePerIntake = 0.5),
        // Dede (diğer)
        Regimen(medicineId = ids[7], personId = dede, timesCsv = "13:00", meal = "yemekle", dosePerIntake = 1.0),
        Regimen(medicineId = ids[8], personId = dede, timesCsv = "08:00", meal = "sonra", dosePerIntake = 1.0),
    )
    // Plans are inserted only after all medicine ids exist, each copy getting a fresh cid. ids[3]
    // appears twice as a prn plan: Ali takes 2.0 per intake, at most 3 per day, 6 hours apart, and
    // Dede 1.0, at most 2 per day, 8 hours apart, so one shared medicine carries separate
    // per-person limits.
    regs.forEach { dao.insertRegimen(it.copy(cid = newCid())) }
}
