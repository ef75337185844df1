/*
 * Collects the user's own profile in local Compose state and passes it to onDone only when the
 * action button is pressed with a non-blank name. The text fields write straight into remembered
 * strings. The date row opens a dialog whose pick callback sets birthDate. On submit the name is
 * trimmed and the number strings are parsed, with empty or unparsable input becoming 0.0. Zero
 * stands for "not set" throughout: a birthDate of 0 shows the placeholder and hides the age line,
 * and a weight or height of 0.0 reaches onDone when nothing valid was typed.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Self-profile setup: the user enters their own name and an optional
 *  birth date, weight and height. */
@Composable
fun ProfileSetupScreen(palette: Palette, onDone: (name: String, birthDate: Long, weightKg: Double, heightCm: Double) -> Unit) {
    // Holds the raw text as typed, so leading and trailing spaces are kept until submit trims
    // them.
    var name by remember { mutableStateOf("") }
    // 0L means no date was chosen. Every check below uses bd > 0, so any non-positive value is
    // treated as unset.
    var birthDate by remember { mutableStateOf(0L) }
    // Weight and height stay as strings so partial input such as "72," can be shown while typing.
    // Parsing waits until submit.
    var weight by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    // Controls the date dialog drawn after the Box. It is set here by the date row and cleared by
    // both dialog callbacks.
    var showDatePicker by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(palette.bg)) {
        // widthIn caps the form at 560 dp on wide screens, and align keeps it centred at the top.
        // The insets and fixed padding come after verticalScroll, so they scroll along with the
        // content.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxSize().align(Alignment.TopCenter).verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars).padding(start = 22.dp, top = 28.dp, end = 22.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFE23B2E)), contentAlignment = Alignment.Center) {
                Text("✚", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(16.dp))
            Text("Profilini oluştur", color = palette.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Kendi bilgilerini gir. Eve katıldığında bu profil otomatik eklenir. Telefon kullanmayanları (dede, bebek vb.) sonra elle ekleyebilirsin.",
                color = palette.muted, fontSize = 14.sp,
            )

            Spacer(Modifier.height(22.dp))
            Text("AD *", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Ad") },
                singleLine = true,
            )

            Spacer(Modifier.height(16.dp))
            Text("DOĞUM TARİHİ (isteğe bağlı)", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            // Reads the state once into bd, so the label text, its colour and the age line all use
            // the same value in this composition.
            val bd = birthDate
            // The whole row is the tap target for opening the dialog. It shows the formatted day
            // once a date is set and the placeholder otherwise.
            Text(
                if (bd > 0) fmtDay(bd) else "Seç",
                color = if (bd > 0) palette.fg else palette.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface2)
                    .clickable { showDatePicker = true }.padding(horizontal = 14.dp, vertical = 13.dp),
            )
            // The age is only computed for a set date. With no date, years is null and the age
            // line and its spacer are left out entirely.
            val years = if (bd > 0) ageYears(bd) else null
            if (years != null) {
                Spacer(Modifier.height(5.dp))
                Text("$years yaşında", color = palette.muted, fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))
            Text("BOY / KİLO (isteğe bağlı — sonra grafikle takip edebilirsin)", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    OutlinedTextField(
                        value = weight, onValueChange = { weight = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Kilo (kg)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                Box(Modifier.weight(1f)) {
                    OutlinedTextField(
                        value = height, onValueChange = { height = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Boy (cm)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            }

            Spacer(Modifier.height(26.dp))
            // Recomputed on every recomposition from name, so the button's label, colours and
            // click behaviour follow typing. A name made only of spaces counts as empty.
            val nameFilled = name.isNotBlank()
            // The button is never disabled; with a blank name the click simply does nothing. On
            // submit, a comma is swapped for a dot before parsing. For example, "72,5" becomes
            // "72.5" and then 72.5, while "" or "abc" parse to null and fall back to 0.0.
            // birthDate is passed as it stands, which is 0 if no date was picked.
            BigBtn(
                text = if (nameFilled) "Başla" else "Adını gir",
                onClick = {
                    if (nameFilled) onDone(name.trim(), birthDate, weight.replace(',', '.').toDoubleOrNull() ?: 0.0, height.replace(',', '.').toDoubleOrNull() ?: 0.0)
                },
                bg = if (nameFilled) palette.accent else palette.surface2,
                fg = if (nameFilled) Color.White else palette.muted,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // The dialog sits outside the scrolling Column, so it is not laid out inside the scrolled
    // content. Only onPick changes birthDate. Cancel leaves the previous value, including 0.
    if (showDatePicker) {
        // Receives the current birthDate as its start value, which is 0 when no date is set. Both
        // callbacks clear showDatePicker, so the dialog closes whether the user picks a date or
        // dismisses it.
        DateDialog(initialDateMillis = birthDate, palette = palette, onPick = { birthDate = it; showDatePicker = false }, onDismiss = { showDatePicker = false })
    }
}
