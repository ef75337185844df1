/*
 * Compose screen for creating or editing the dosing rule of one medicine for one person. On first
 * composition it seeds remembered state from the existing Regimen, or from defaults when there is
 * none, and each chip or stepper then changes that state. Each recomposition rebuilds a preview
 * Regimen from the current state; the summary card shows it and Save hands it to onSave, while
 * either Vazgeç control only calls onDismiss. In fixed-time mode the user picks a frequency, meal
 * timing, alarm times moved in 30-minute steps through shiftTime, and a duration. In as-needed
 * (prn) mode the user sets a minimum gap and a daily maximum instead.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.Form
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen

/** "SS:DD" saatini deltaMin dakika kaydırır; gün sınırında başa sarar. */
fun shiftTime(t: String, deltaMin: Int): String {
    // A missing or non-numeric hour falls back to 9 and a missing or non-numeric minute to 0, so a
    // malformed time string still produces a valid result.
    val parts = t.split(":")
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 9
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    // mod, unlike %, keeps negative totals in 0..1439. For example, "00:15" shifted by -30 gives
    // -15, which becomes 1425 ("23:45"), and "23:45" shifted by +30 gives 1455, which becomes 15
    // ("00:15").
    val v = (h * 60 + m + deltaMin).mod(24 * 60)
    return "%02d:%02d".format(v / 60, v % 60)
}

/**
 * A null regimen means a new rule. Because every remember below has no keys, the initial values
 * are read only once, and later changes to regimen, med or person do not reset what the user has
 * already edited.
 */
@Composable
fun RegimenBuilder(
    med: Medicine,
    person: Person,
    regimen: Regimen?,                  // düzenleme ise mevcut kural
    palette: Palette,
    onDismiss: () -> Unit,
    onSave: (Regimen) -> Unit
) {
    var prn by remember { mutableStateOf(regimen?.prn ?: false) }

    // Syrups start at 5.0 of med.unit and all other forms start at 1.0, which matches the step
    // sizes the dose stepper uses further down.
    var dose by remember {
        mutableStateOf(regimen?.dosePerIntake
            ?: if (med.form == Form.SYRUP) 5.0 else 1.0)
    }

    var meal by remember { mutableStateOf(regimen?.meal ?: "sonra") }

    // A state list, so that clear, addAll and setting an element all trigger recomposition. An
    // existing rule's times are used only if they are non-empty; otherwise the list starts from
    // the DEFAULT_TIMES entry for twice a day.
    val times = remember {
        mutableStateListOf<String>().apply {
            addAll(regimen?.let { regimenTimes(it) }?.takeIf { it.isNotEmpty() } ?: DEFAULT_TIMES[2]!!)
        }
    }

    // A duration of 0 is the value the "Sürekli" chip selects.
    var duration by remember { mutableStateOf(regimen?.durationDays ?: 7) }

    var gap by remember { mutableStateOf(regimen?.minGapHours ?: 6) }

    var maxPerDay by remember { mutableStateOf(regimen?.maxPerDay ?: 3) }

    // The preview is rebuilt from the current state on every recomposition, and times are joined
    // with commas; for example, ["09:00","21:00"] becomes "09:00,21:00". In prn mode it still
    // carries the hidden times, meal and duration values.
    val preview = Regimen(medicineId = med.id, personId = person.id, prn = prn,
        dosePerIntake = dose, timesCsv = times.joinToString(","), meal = meal,
        durationDays = duration, minGapHours = gap, maxPerDay = maxPerDay)

    // Leaves prn mode and replaces every alarm time with the defaults for n, or with a single
    // 09:00 if there is no entry. Any times already shifted by hand are lost.
    fun setFreq(n: Int) { prn = false; times.clear(); times.addAll(DEFAULT_TIMES[n] ?: listOf("09:00")) }
    Box(modifier = Modifier.fillMaxSize().background(palette.bg)) {
        val scroll = rememberScrollState()
        // Width is capped at 560dp and centred on wide screens. The insets and padding are applied
        // after verticalScroll, so they scroll together with the content.
        Column(
            modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 30.dp)
        ) {
            // başlık (kaydırınca gider)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("Doktor talimatı", color = palette.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("${med.name} · ${person.name} · dokunarak seç", color = palette.muted, fontSize = 13.sp)
                }
                Spacer(Modifier.weight(1f))
                Text("Vazgeç", color = palette.muted, fontSize = 14.sp,
                    modifier = Modifier.clickable { onDismiss() })
            }

            Spacer(Modifier.height(16.dp))

            // 1) Günde kaç kez
            RLabel("Günde kaç kez", palette)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Which chip is highlighted comes from the list length, not from a stored
                // frequency. For example, three times with prn off highlights "Günde 3".
                for (n in 1..4) RChip("Günde $n", !prn && times.size == n, palette) { setFreq(n) }
                // Turning on prn leaves the times list untouched, but going back through any
                // "Günde n" chip replaces it with that frequency's defaults.
                RChip("Gerekince", prn, palette) { prn = true }
            }
            Spacer(Modifier.height(14.dp))

            // 2) Doz
            RLabel("Tek seferde doz", palette)
            // Syrups step by 2.5 and other forms by 1.0. Minus stops at one step, so a syrup dose
            // goes 5.0, then 2.5, and stays at 2.5; plus has no upper limit.
            val dStep = if (med.form == Form.SYRUP) 2.5 else 1.0
            Stepper("${fmtNum(dose)} ${med.unit}", palette,
                onMinus = { dose = (dose - dStep).coerceAtLeast(dStep) },
                onPlus = { dose += dStep })
            Spacer(Modifier.height(14.dp))

            if (prn) {
                RLabel("İki alım arası en az", palette)
                // Both prn steppers stop at 1 on the way down and have no upper limit.
                Stepper("$gap saat", palette,
                    onMinus = { gap = (gap - 1).coerceAtLeast(1) },
                    onPlus = { gap += 1 })
                Spacer(Modifier.height(14.dp))
                RLabel("Günde en çok", palette)
                Stepper("$maxPerDay kez", palette,
                    onMinus = { maxPerDay = (maxPerDay - 1).coerceAtLeast(1) },
                    onPlus = { maxPerDay += 1 })
                Spacer(Modifier.height(14.dp))
            } else {
                // 3) Ne zaman alınsın
                RLabel("Ne zaman", palette)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The MEAL_TR key is what gets stored in meal, and its value is shown with the
                    // first letter capitalised. A stored meal that is not one of the keys leaves
                    // every chip unselected.
                    for ((k, v) in MEAL_TR.entries)
                        RChip(v.replaceFirstChar { it.uppercase() }, meal == k, palette) { meal = k }
                }
                Spacer(Modifier.height(14.dp))

                // 4) Alarm saatleri (artı/eksi ile 30 dk kaydırma)
                RLabel("Alarm saatleri", palette)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each stepper's callbacks read times[i] when they are clicked. The number of
                    // rows changes only through setFreq, never from this list.
                    times.forEachIndexed { i, t ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Stepper(t, palette,
                                onMinus = { times[i] = shiftTime(times[i], -30) },
                                onPlus = { times[i] = shiftTime(times[i], 30) })
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // 5) Süre
                RLabel("Süre", palette)
                // An edited rule whose duration is not 5, 7, 10 or 0 shows no selected chip but
                // keeps its value until a chip is tapped.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RChip("5 gün", duration == 5, palette) { duration = 5 }
                    RChip("7 gün", duration == 7, palette) { duration = 7 }
                    RChip("10 gün", duration == 10, palette) { duration = 10 }
                    RChip("Sürekli", duration == 0, palette) { duration = 0 }
                }
                Spacer(Modifier.height(14.dp))
            }

            // Özet: kural metni ve alarm saatleri rozet olarak
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(palette.accent.copy(alpha = 0.09f))
                    .border(1.dp, palette.accent.copy(alpha = 0.24f), RoundedCornerShape(13.dp))
                    .padding(14.dp)
            ) {
                // The summary text comes from the same preview object that Save passes on, so what
                // is shown matches what gets saved.
                Text("📋  ${regimenSummary(preview, med.unit)}", color = palette.fg,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                if (prn) {
                    // There are no fixed alarms here, so the note repeats the current minimum gap
                    // instead.
                    Text("⏰ Sabit alarm yok · “Aldım” deyince $gap saati sayar",
                        color = palette.muted, fontSize = 12.sp)
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("⏰ Alarmlar:", color = palette.muted, fontSize = 12.sp)
                        // The badges follow list order without sorting, so shifting one time past
                        // another shows them out of order.
                        for (t in times) {
                            Box(modifier = Modifier.clip(RoundedCornerShape(7.dp))
                                .background(palette.accent)
                                .padding(horizontal = 8.dp, vertical = 2.dp)) {
                                Text(t, color = Color.White, fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top) {
                BigBtn("Vazgeç", palette.surface2, palette.fg, Modifier.weight(1f)) { onDismiss() }
                // Saves the preview from the latest composition; its medicineId and personId come
                // from med and person.
                BigBtn("Kaydet", palette.accent, Color.White, Modifier.weight(1f)) { onSave(preview) }
            }
        }
    }
}

@Composable
private fun RLabel(text: String, palette: Palette) {
    Text(text.uppercase(), color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 7.dp))
}

@Composable
private fun RChip(text: String, on: Boolean, palette: Palette, onClick: () -> Unit) {
    // Selected chips get a tinted accent background, an accent border and accentInk text, while
    // unselected chips use surface2, line and fg.
    val bg = if (on) palette.accent.copy(alpha = 0.16f) else palette.surface2
    val bd = if (on) palette.accent else palette.line
    val fg = if (on) palette.accentInk else palette.fg
    Box(modifier = Modifier.clip(CircleShape).background(bg)
        .border(1.dp, bd, CircleShape).clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 9.dp)) {
        Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Stepper(text: String, palette: Palette, onMinus: () -> Unit, onPlus: () -> Unit) {
    // A stateless control: the caller supplies the text and both callbacks. The centre text has a
    // minimum width of 90dp so the buttons do not jump as the values change.
    Row(modifier = Modifier.clip(RoundedCornerShape(13.dp)).background(palette.surface2)
        .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
            .background(palette.surface).clickable(onClick = onMinus),
            contentAlignment = Alignment.Center) {
            Text("−", color = palette.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text(text, color = palette.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 90.dp).padding(horizontal = 10.dp))
        Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp))
            .background(palette.surface).clickable(onClick = onPlus),
            contentAlignment = Alignment.Center) {
            Text("+", color = palette.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}
