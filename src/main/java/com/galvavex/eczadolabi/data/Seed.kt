package com.galvavex.eczadolabi.data

/** İlk açılışta örnek veri. Odadaki 'person' satırı yoksa ekler. */
suspend fun seedIfEmpty(dao: EczaDao) {
    // Only the person count is checked. If every person is deleted but medicines remain, the next
    // run seeds medicines and regimens again alongside them.
    if (dao.personCount() > 0) return

    // The returned id is used as owner and personId below, so people must be inserted before
    // medicines and regimens.
    val ali = dao.insertPerson(Person(name = "Ali", colorHex = "#0E8F7E", sort = 0, cid = newCid()))
    val ayse = dao.insertPerson(Person(name = "Ayşe", colorHex = "#C65D9E", sort = 1, cid = newCid()))
    // Dede is the only seeded person with hasPhone = false.
    val dede = dao.insertPerson(Person(name = "Dede", colorHex = "#C07B2A", hasPhone = false, sort = 2, cid = newCid()))

    // Her ilaç bir kez; insertMedicine gerçek id (rowid) döner.
    val defs = listOf(
        Medicine(name = "Augmentin 1000 mg", category = "Antibiyotik", activeIngredient = "amoksisilin klavulanat", shape = Form.PILL, unit = "tablet", stock = 14.0, total = 28.0, colorMain = "#1E73BE", monogram = "Au", pillShape = "oval", pillColor1 = "#ECEAE1", pillColor2 = "#ECEAE1", prn = false, owner = ali, dosage = "1 tablet", instructions = "Günde 2 kez · yemekten sonra", lastTaken = "13:00"),
        Medicine(name = "Nexium 40 mg", category = "Mide", activeIngredient = "esomeprazol", shape = Form.PILL, unit = "kapsül", stock = 22.0, total = 28.0, colorMain = "#5B3E9E", monogram = "Nx", pillShape = "capsule", pillColor1 = "#5B3E9E", pillColor2 = "#E7B52C", prn = false, owner = ali, dosage = "1 kapsül", instructions = "Günde 1 kez · sabah aç karnına", lastTaken = "Alındı"),
        Medicine(name = "Atorlip 20 mg", category = "Kolesterol", activeIngredient = "atorvastatin", shape = Form.PILL, unit = "tablet", stock = 9.0, total = 30.0, colorMain = "#0E8F7E", monogram = "At", pillShape = "round", pillColor1 = "#F2F0EA", pillColor2 = "#F2F0EA", prn = false, owner = ali, dosage = "1 tablet", instructions = "Günde 1 kez · akşam", lastTaken = "21:00"),
        Medicine(name = "Parol 500 mg", category = "Ağrı kesici", activeIngredient = "parasetamol", shape = Form.PILL, unit = "tablet", stock = 4.0, total = 20.0, colorMain = "#D23B3B", monogram = "P", pillShape = "oval", pillColor1 = "#F5F3ED", pillColor2 = "#F5F3ED", prn = true, owner = null, dosage = "Gerekince", instructions = "En çok günde 3 · arada en az 6 saat", lastTaken = "Gerekince"),
        Medicine(name = "Augmentin BID şurup", category = "Antibiyotik", activeIngredient = "amoksisilin klavulanat", shape = Form.SYRUP, unit = "mL", stock = 62.0, total = 100.0, colorMain = "#1E73BE", monogram = "Au", liquidColor = "#E8D59B", prn = false, owner = ayse, dosage = "5 mL", instructions = "Günde 2 kez · yemekten sonra", lastTaken = "14:00"),
        Medicine(name = "Ferrum şurup", category = "Demir", activeIngredient = "demir", shape = Form.SYRUP, unit = "mL", stock = 30.0, total = 150.0, colorMain = "#2E8B57", monogram = "Fe", liquidColor = "#6B4327", prn = false, owner = ayse, dosage = "5 mL", instructions = "Günde 1 kez · C vitamini ile", lastTaken = "19:00"),
        Medicine(name = "D-Vit damla", category = "Vitamin", activeIngredient = "d3 vitamini", shape = Form.SYRUP, unit = "mL", stock = 7.0, total = 10.0, colorMain = "#E08A1E", monogram = "D", liquidColor = "#E0A43A", prn = false, owner = ayse, dosage = "3 damla", instructions = "Günde 1 kez", lastTaken = "09:00"),
        Medicine(name = "Coraspin 100 mg", category = "Kan sulandırıcı", activeIngredient = "asetilsalisilik asit", shape = Form.PILL, unit = "tablet", stock = 18.0, total = 30.0, colorMain = "#C0392B", monogram = "Co", pillShape = "round", pillColor1 = "#F2F0EA", pillColor2 = "#F2F0EA", prn = false, owner = dede, dosage = "1 tablet", instructions = "Günde 1 kez · öğle", lastTaken = "13:00"),
        Medicine(name = "Diovan 160 mg", category = "Tansiyon", activeIngredient = "valsartan", shape = Form.PILL, unit = "tablet", stock = 5.0, total = 28.0, colorMain = "#C05B2A", monogram = "Dv", pillShape = "oval", pillColor1 = "#D98B5A", pillColor2 = "#D98B5A", prn = false, owner = dede, dosage = "1 tablet", instructions = "Günde 1 kez · sabah", lastTaken = "08:00"),
        Medicine(name = "Minoset 500 mg", category = "Ağrı kesici", activeIngredient = "parasetamol", shape = Form.PILL, unit = "tablet", stock = 10.0, total = 20.0, colorMain = "#2E8B57", monogram = "Mi", pillShape = "round", pillColor1 = "#F2F0EA", pillColor2 = "#F2F0EA", prn = true, owner = null, dosage = "Gerekince", instructions = "", lastTaken = "Gerekince"),
    )
    // map runs in list order, so ids[i] is the row id of defs[i]. Reordering or removing entries
    // in defs changes which medicine each regimen below points to. For example, ids[3] is Parol
    // 500 mg, ids[6] is D-Vit damla, and ids[5] (Ferrum) and ids[9] (Minoset) get no regimen. Each
    // copy gets its own newCid(), because the defs entries carry none.
    val ids = defs.map { dao.insertMedicine(it.copy(cid = com.galvavex.eczadolabi.data.newCid())) }  // ids[0..9]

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
    // This runs after every medicine is inserted, so each medicineId is an id that already exists.
    // Parol (ids[3]) gets two PRN regimens with different limits: Ali 2.0 per intake, 6 h gap, 3 a
    // day; Dede 1.0, 8 h, 2 a day.
    regs.forEach { dao.insertRegimen(it.copy(cid = com.galvavex.eczadolabi.data.newCid())) }
}
