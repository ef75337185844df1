/*
 * Draws a bottom sheet over a dimmed backdrop, with two modes chosen by whether `household` is
 * null: create or join a shared cabinet, or show the current code with an option to leave. A
 * backup section follows in both modes; it opens the system document pickers and passes the chosen
 * URI to `onExport` or `onImport`. The only local state is the typed join code and the
 * import-confirmation flag, and the real work happens in the callbacks. Join and leave call
 * `onDismiss` right after their own callback, while create leaves the sheet open.
 */
package com.galvavex.eczadolabi.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Paylaşılan dolap (aile) sheet'i ve yedekleme bölümü.
 * İki hâl: evde değil → "Ev oluştur" / "Kodla katıl". Evde → ev kodu + ayrıl.
 */
@Composable
fun HouseholdSheet(
    household: String?,
    palette: Palette,
    onCreate: () -> Unit,
    onJoin: (String) -> Unit,
    onLeave: () -> Unit,
    onExport: (Uri) -> Unit,      // SAF CreateDocument ile URI verir
    onImport: (Uri) -> Unit,      // SAF OpenDocument ile URI verir
    onDismiss: () -> Unit,
) {
    // Holds the join code as typed, after uppercasing and cutting. It lives in `remember`, so it
    // survives recomposition but is lost when the sheet leaves composition.
    var code by remember { mutableStateOf("") }
    // When true, the restore button is replaced in place by the warning panel with cancel and
    // pick-file buttons.
    var confirmImport by remember { mutableStateOf(false) }
    // The launcher's input is the suggested file name (see the export button). The result URI is
    // null when the user backs out of the picker, so `onExport` runs only for a real destination.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> if (uri != null) onExport(uri) }
    // `OpenDocument` takes an array of MIME types and returns null on cancel; `onImport` is called
    // only with a chosen file.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) onImport(uri) }
    // Formatted once while the sheet stays in composition, so every export from one opening
    // suggests the same `yyyyMMdd` stamp.
    val today = remember { SimpleDateFormat("yyyyMMdd", Locale("tr")).format(Date()) }
    // Supplies `maxHeight`, which caps the sheet 24.dp short of the available height so a strip of
    // backdrop stays visible above it.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Translucent black scrim covering the whole area. Tapping it dismisses the sheet.
        Box(Modifier.fillMaxSize().background(Color(0x80000000)).clickable(onClick = onDismiss))
        // `widthIn(max = 560.dp)` before `fillMaxWidth` lets the sheet fill narrow screens but
        // stop at 560dp on wide ones. Clipping comes before the background so the top corners are
        // rounded. `verticalScroll` comes before padding so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .heightIn(max = maxHeight - 24.dp)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(palette.surface)
                .verticalScroll(rememberScrollState())
                .padding(18.dp, 10.dp, 18.dp, 28.dp),
        ) {
            // Handle bar, for looks only; no drag gesture is attached.
            Box(Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(palette.line))
            Spacer(Modifier.height(14.dp))
            Text("👨‍👩‍👧  Aile · bulut senkron", color = palette.fg, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // A null household means this phone is in no house, so the create/join branch is
            // shown.
            if (household == null) {
                Text(
                    "Ailecek aynı dolabı görün: biri ilaç alınca ya da stok değişince herkesin " +
                        "telefonunda güncellenir. Bir kişi ev oluşturur, diğerleri kodla katılır.",
                    color = palette.muted, fontSize = 13.sp,
                )
                Spacer(Modifier.height(18.dp))
                // `onCreate` is passed straight through without closing the sheet, so the code
                // view appears once the caller supplies a non-null household.
                BigBtn("🏠  Ev oluştur", palette.accent, Color.White, Modifier.fillMaxWidth(), onCreate)
                Spacer(Modifier.height(16.dp))
                Text("— ya da bir eve katıl —", modifier = Modifier.fillMaxWidth(),
                    color = palette.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // Each edit is uppercased and cut to 8 characters, though the label says 6. For
                // example, pasting "abc123xyz" leaves "ABC123XY".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase().take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("6 haneli kod") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                // Joining needs at least 4 characters after trimming: "AB1 " trims to "AB1" (3),
                // which is not joinable. The button is always drawn; when not joinable, only its
                // label and colors change, and its click does nothing. When joinable, `onJoin`
                // gets the trimmed code and the sheet closes without waiting for any result.
                val joinable = code.trim().length >= 4
                BigBtn(
                    if (joinable) "Eve katıl" else "Kodu gir",
                    if (joinable) palette.accent else palette.surface2,
                    if (joinable) Color.White else palette.muted,
                    Modifier.fillMaxWidth(),
                ) { if (joinable) { onJoin(code.trim()); onDismiss() } }
            } else {
                Text(
                    "Bu telefon bir eve bağlı. Aşağıdaki kodu ailenle paylaş; aynı kodu " +
                        "girenler aynı dolabı görür.",
                    color = palette.muted, fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(palette.accent.copy(alpha = 0.1f))
                        .border(1.dp, palette.accent.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("EV KODU", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // `household` is smart-cast to non-null in this branch, so it can be shown
                    // directly.
                    Text(household, color = palette.accentInk, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                Text("✓ Değişiklikler ailenle canlı paylaşılıyor.",
                    color = palette.good, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(20.dp))
                // Calls `onLeave` and then closes the sheet at once.
                BigBtn("Evden çık (bu telefon)", palette.surface2, palette.crit,
                    Modifier.fillMaxWidth()) { onLeave(); onDismiss() }
            }
            Spacer(Modifier.height(18.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            Spacer(Modifier.height(16.dp))
            // The backup section sits outside the household `if`, so it appears in both states.
            Text("YEDEKLEME", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Tüm veriyi (kişiler, ilaçlar, talimatlar, ölçümler) tek dosyaya indir; " +
                "telefon değişince ya da format öncesi geri yükle.",
                color = palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            // The string passed to `launch` is only the suggested name; the user can change it in
            // the system picker.
            BigBtn("⬇️  Yedeği indir", palette.surface2, palette.fg, Modifier.fillMaxWidth()) {
                exportLauncher.launch("ecza-dolabi-yedek-$today.json")
            }
            Spacer(Modifier.height(10.dp))
            // Restoring takes two steps: the first tap only reveals the confirmation panel.
            if (!confirmImport) {
                BigBtn("⬆️  Yedekten geri yükle", palette.surface2, palette.fg, Modifier.fillMaxWidth()) {
                    confirmImport = true
                }
            } else {
                // İçe aktarma mevcut veriyi siler ve yedekle değiştirir — önce onay alınır.
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                        .background(palette.warn.copy(alpha = 0.12f))
                        .border(1.dp, palette.warn.copy(alpha = 0.5f), RoundedCornerShape(13.dp))
                        .padding(13.dp),
                ) {
                    Text("Geri yükleme bu telefondaki mevcut veriyi SİLER ve yedekle " +
                        "değiştirir. Emin misin?", color = palette.fg, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(11.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Closes the panel without opening any picker.
                        BigBtn("Vazgeç", palette.surface, palette.fg, Modifier.weight(1f)) {
                            confirmImport = false
                        }
                        BigBtn("Dosya seç", palette.warn, Color.White, Modifier.weight(1f)) {
                            confirmImport = false
                            importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Closes the sheet through the same callback as the scrim.
            BigBtn("Kapat", palette.surface2, palette.fg, Modifier.fillMaxWidth(), onDismiss)
        }
    }
}
