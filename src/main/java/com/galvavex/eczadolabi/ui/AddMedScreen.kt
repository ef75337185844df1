/*
 * Shows a scrolling form for adding a medicine. The form can be filled by hand, from catalog
 * suggestions while typing, or from a barcode scan overlay. All field values live in local Compose
 * state, and the suggestion tap, the scanner callback and the date dialog all write into that same
 * state. The save button turns the current state into one Medicine and hands it to onSave. The
 * scanner and date picker are drawn over the form inside the outer Box, and each is closed by
 * clearing its own flag.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.DrugCatalog
import com.galvavex.eczadolabi.data.Form
import com.galvavex.eczadolabi.data.Medicine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The first swatch is the default logo color. The selected value is stored as this hex string in
 * brandBg.
 */
private val SWATCHES = listOf(
    "#1E73BE", "#0E8F7E", "#5B3E9E", "#D23B3B",
    "#2E8B57", "#E08A1E", "#C0392B", "#C05B2A"
)

/** İlaç ekleme ekranı: barkod tarama ya da elle giriş. */
@Composable
fun AddMedScreen(
    state: UiState,
    palette: Palette,
    onDismiss: () -> Unit,
    onSave: (Medicine) -> Unit
) {
    // Every field is held with remember, so its value lasts only while this screen stays in the
    // composition. Text fields keep raw strings, and the numeric ones are parsed only when saving.
    var name by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var ingredient by remember { mutableStateOf("") }
    // The form and unit start as PILL and "tablet", the pairing that the form chips and the scan
    // handler treat as the pill default.
    var form by remember { mutableStateOf(Form.PILL) }
    var unit by remember { mutableStateOf("tablet") }
    var onHand by remember { mutableStateOf("") }
    var fullBox by remember { mutableStateOf("") }
    var whose by remember { mutableStateOf(true) } // true = ortak, false = sadece bu kişi
    var color by remember { mutableStateOf(SWATCHES[0]) }
    // The default "oval" matches one of the three shape chip values, so one chip starts out
    // selected.
    var shape by remember { mutableStateOf("oval") }
    // A value of 0L means no date has been chosen. The date text shows a prompt while it is 0, and
    // 0 is saved as-is if the user never picks a date.
    var expiry by remember { mutableStateOf(0L) }
    var showDate by remember { mutableStateOf(false) }
    // The same context is used for loading the catalog, for preparing barcodes in the background
    // and for each barcode lookup.
    val ctx = LocalContext.current
    // Katalog bir kez yüklenir; ek hazırlık arka planda IO üzerinde yapılır.
    val catalog = remember { DrugCatalog.load(ctx) }
    // LaunchedEffect(Unit) runs once each time this screen enters the composition. withContext
    // moves the loadBarcodes work off the main thread, so the form stays responsive while it runs.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadBarcodes(ctx) } }
    // Set to true after a suggestion or a scan fills the name, so the list does not reopen for a
    // name that was just chosen. Any typing in the name field sets it back to false.
    var sugHidden by remember { mutableStateOf(false) }
    // Barkod tarama ekranı ve eşleşmeyen barkod uyarısı.
    var showScanner by remember { mutableStateOf(false) }
    // Holds null when there is no message. It is set only when a scanned barcode has no catalog
    // match, and cleared by a new scan or a successful match.
    var scanError by remember { mutableStateOf<String?>(null) }

    // The Column is drawn first and the scanner and date dialog after it, so while their flags are
    // set they sit on top of the form.
    Box(Modifier.fillMaxSize().background(palette.bg)) {
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 30.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("İlaç ekle", color = palette.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("Vazgeç", color = palette.muted, fontSize = 14.sp, modifier = Modifier.clickable { onDismiss() })
            }
            Spacer(Modifier.height(16.dp))

            // Barkod tara; tarama alanları doldurur, kullanıcı sonra düzenleyip kaydeder.
            BigBtn("📷  Barkod tara", palette.accent, Color.White, Modifier.fillMaxWidth()) {
                // The previous unmatched-barcode message is cleared before the scanner opens, so a
                // stale warning is not left behind.
                scanError = null; showScanner = true
            }
            scanError?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = palette.warn, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "— ya da adını yaz —", color = palette.muted, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))

            // Ad — yazdıkça yerel listeden önerir; bir öneriye basınca ad, tür, birim, biçim ve
            // etken madde dolar.
            Field("İlaç adı (yazınca önerilir)", name, palette) { name = it; sugHidden = false }
            if (!sugHidden) {
                // The search runs again on every recomposition using the current name. The list
                // shows only when it returns at least one hit.
                val hits = DrugCatalog.search(catalog, name)
                if (hits.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(palette.surface)
                            .border(1.dp, palette.line, RoundedCornerShape(12.dp))
                    ) {
                        for (d in hits) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Picking a suggestion overwrites name, category, unit,
                                        // form and ingredient. Shape, color, quantities and expiry
                                        // keep whatever the user set.
                                        name = d.name
                                        category = d.category
                                        unit = d.unit
                                        form = d.form
                                        ingredient = d.ingredient
                                        sugHidden = true // seçildi — öneri listesini kapat
                                    }
                                    .padding(horizontal = 13.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(d.name, color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        "${d.category} · ${if (d.form == Form.SYRUP) "şurup/damla" else "hap"}",
                                        color = palette.muted,
                                        fontSize = 12.sp
                                    )
                                }
                                Text("seç", color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Field("Tür (ör. Ağrı kesici)", category, palette) { category = it }

            Spacer(Modifier.height(14.dp))
            Label("Biçim", palette)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The pill chip changes the unit only when it is exactly "mL". For example, unit
                // "mL" becomes "tablet", but a typed "kapsül" stays. The syrup chip always sets
                // "mL" and overwrites any typed unit.
                Chip("Hap / tablet", form == Form.PILL, palette) { form = Form.PILL; if (unit == "mL") unit = "tablet" }
                Chip("Şurup / damla", form == Form.SYRUP, palette) { form = Form.SYRUP; unit = "mL" }
            }

            Spacer(Modifier.height(14.dp))
            // The shape chips appear only for pills. The chosen shape is still saved as lookType
            // for syrups too.
            if (form == Form.PILL) {
                Label("Görünüm", palette)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Chip("Yuvarlak", shape == "round", palette) { shape = "round" }
                    Chip("Oval", shape == "oval", palette) { shape = "oval" }
                    Chip("Kapsül", shape == "capsule", palette) { shape = "capsule" }
                }
                Spacer(Modifier.height(14.dp))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // KeyboardType.Number only selects the keyboard, so these fields can still hold
                // any text. At save time, text that does not parse counts as 0.0 for on-hand, and
                // as the on-hand amount for the full box.
                Box(Modifier.weight(1f)) { Field("Eldeki", onHand, palette, KeyboardType.Number) { onHand = it } }
                Box(Modifier.weight(1f)) { Field("Tam kutu", fullBox, palette, KeyboardType.Number) { fullBox = it } }
                Box(Modifier.weight(1f)) { Field("Birim", unit, palette) { unit = it } }
            }

            Spacer(Modifier.height(14.dp))
            Label("Son kullanma tarihi (SKT)", palette)
            Text(
                if (expiry > 0) fmtDay(expiry) else "Seç (barkod okutunca otomatik dolar)",
                color = if (expiry > 0) palette.fg else palette.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.surface2)
                    .clickable { showDate = true }
                    .padding(horizontal = 14.dp, vertical = 13.dp)
            )

            Spacer(Modifier.height(14.dp))
            Label("Bu kutu kimin?", palette)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Chip("Ortak (herkes)", whose, palette) { whose = true }
                Chip("Sadece bu kişi", !whose, palette) { whose = false }
            }

            Spacer(Modifier.height(14.dp))
            Label("Logo rengi", palette)
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // The selected swatch is found by comparing its hex string with color, so exactly
                // the matching swatch gets the 3dp ring.
                for (c in SWATCHES) {
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(colorOf(c))
                            .border(if (c == color) 3.dp else 0.dp, palette.fg, CircleShape)
                            .clickable { color = c }
                    )
                }
            }

            Spacer(Modifier.height(22.dp))
            // Saving needs a non-blank name and an on-hand value that is not negative. Blank or
            // unparsable text counts as 0.0 and passes, but "-2" parses to -2.0 and disables the
            // button.
            val canSave = name.isNotBlank() && (onHand.toDoubleOrNull() ?: 0.0) >= 0.0
            BigBtn(
                if (canSave) "Dolaba ekle" else "İlaç adı gir",
                if (canSave) palette.accent else palette.surface2,
                if (canSave) Color.White else palette.muted,
                Modifier.fillMaxWidth()
            ) {
                // The button's click handler still runs when it looks disabled, so this check is
                // what blocks saving.
                if (canSave) {
                    val hand = onHand.toDoubleOrNull() ?: 0.0
                    // The full amount is never below the on-hand amount. With hand 12: an empty
                    // full field gives 12, "10" is raised to 12, and "30" stays 30.
                    val full = (fullBox.toDoubleOrNull() ?: hand).let { if (it < hand) hand else it }
                    // Text fields are trimmed before saving. The logo mark comes from the name,
                    // ownerId is set only for a box that is not shared, and the dose, schedule and
                    // next fields start as fixed placeholders.
                    onSave(
                        Medicine(
                            name = name.trim(),
                            category = category.trim(),
                            ingredient = ingredient.trim(),
                            form = form,
                            unit = unit.trim(),
                            have = hand,
                            full = full,
                            brandBg = color,
                            brandMark = markOf(name),
                            lookType = shape,
                            lookC1 = if (form == Form.PILL) "#EDEAE1" else "#EDEDE6",
                            lookC2 = "#E7B52C",
                            expiry = expiry,
                            shared = whose,
                            ownerId = if (whose) null else state.selectedId,
                            doseText = "",
                            scheduleText = "",
                            nextText = "—"
                        )
                    )
                }
            }
        }

        // On a scan, the GS1 expiry is applied first, even when the barcode then fails to match,
        // so a date can be filled while the name is not. The scanner closes after every scan,
        // matched or not.
        if (showScanner) {
            BarcodeScannerScreen(
                palette = palette,
                onCode = { raw ->
                    // GS1 kodunda SKT varsa önce onu al, sonra barkodu katalogda ara.
                    DrugCatalog.expiryFromGs1(raw)?.let { expiry = it }
                    val hit = DrugCatalog.lookupBarcode(ctx, raw)
                    if (hit != null) {
                        // A match overwrites name, ingredient and form but leaves the category
                        // unchanged.
                        name = hit.name
                        ingredient = hit.ingredient
                        form = hit.form
                        // Like the form chips, the unit switches between "tablet" and "mL" only
                        // while it holds the other form's default, so a unit the user typed is
                        // kept. A scan leaves the category, shape and color as they were.
                        if (hit.form == Form.SYRUP && unit == "tablet") unit = "mL"
                        if (hit.form == Form.PILL && unit == "mL") unit = "tablet"
                        sugHidden = true
                        scanError = null
                    } else {
                        scanError = "Bu barkod listede bulunamadı " +
                            "(${DrugCatalog.readableBarcode(raw)}). Adını elle yazabilirsin."
                    }
                    showScanner = false
                },
                onDismiss = { showScanner = false }
            )
        }

        // Picking a date stores it and closes the dialog. Dismissing closes the dialog and keeps
        // the earlier expiry.
        if (showDate) {
            DateDialog(expiry, palette, onPick = { expiry = it; showDate = false }, onDismiss = { showDate = false })
        }
    }
}

/** 2-harfli işaret: ilk harf büyük + kalanı; ad boşsa "?". */
private fun markOf(name: String): String {
    // The name is trimmed before its first two characters are taken. For example, "  aspirin"
    // gives "as", then "As"; a one-letter "x" gives "X"; and a blank name gives "?".
    val n = name.trim().take(2)
    return n.replaceFirstChar { it.uppercase() }.ifEmpty { "?" }
}

/**
 * Draws a section heading in upper case using the palette's muted color, with 7dp of space below
 * it before the control it labels.
 */
@Composable
private fun Label(text: String, p: Palette) {
    Text(
        text.uppercase(),
        color = p.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 7.dp)
    )
}

/**
 * A single-line outlined text field that fills the width. It passes every edit straight to
 * onChange, so the caller owns the value and decides how to store it.
 */
@Composable
private fun Field(label: String, value: String, p: Palette, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type)
    )
}

/**
 * A pill-shaped toggle. When selected, it gets a 16%-alpha accent fill, an accent border and
 * accentInk text; otherwise it uses surface2 with the line color. Selection is decided by the
 * caller, and onClick only reports the tap.
 */
@Composable
private fun Chip(label: String, selected: Boolean, p: Palette, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(CircleShape)
            .background(if (selected) p.accent.copy(alpha = 0.16f) else p.surface2)
            .border(1.dp, if (selected) p.accent else p.line, CircleShape)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp)
    ) {
        Text(label, color = if (selected) p.accentInk else p.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
