/*
 * Shows a person's profile as a bottom sheet: latest weight, height and BMI, a weight chart, a
 * form for a new measurement and a history list where each entry can be deleted. ProfileScreen
 * sorts the metrics oldest-first once. The newest non-zero weight and height feed the stat cells
 * and BMI. Records with a weight go to LineChart, and AddMetricForm hands parsed values back
 * through onAddMetric. The shared Turkish-locale date formatters and fmtNum are used by every
 * section, and expiryDaysLeft floors the millisecond gap to whole days, so any time already past
 * gives a negative count.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.BodyMetric
import com.galvavex.eczadolabi.data.Person
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/**
 * Module-level formatters shared by fmtDay and LineChart; the Turkish locale makes month names
 * come out in Turkish.
 */
private val D_FMT = SimpleDateFormat("d MMM yyyy", Locale("tr"))
private val D_SHORT = SimpleDateFormat("d MMM", Locale("tr"))
fun fmtDay(ms: Long) = D_FMT.format(Date(ms))

/** Kişinin doğum tarihinden bu yana yaşı (yıl). Tarih yoksa null. */
fun ageYears(birth: Long): Int? {
    // A value of zero or below counts as "not entered", so a birth instant at or before the epoch
    // also yields null.
    if (birth <= 0) return null
    val now = Calendar.getInstance(); val b = Calendar.getInstance().apply { timeInMillis = birth }
    // Takes the year difference, then subtracts one if this year's birthday has not come yet. For
    // example, born on day 15 of a month and today is day 10 of that same month, so one year is
    // taken off.
    var age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR)
    val notYet = now.get(Calendar.MONTH) < b.get(Calendar.MONTH) ||
        (now.get(Calendar.MONTH) == b.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))
    if (notYet) age -= 1
    // Keeps a birth date in the future from producing a negative age.
    return age.coerceAtLeast(0)
}
/**
 * Whole numbers print without decimals, so 72.0 gives "72". Others are rounded to one decimal with
 * the default locale's separator, so 72.46 gives "72.5".
 */
fun fmtNum(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v)

/** Kalan gün (negatif = süresi doldu). Tarih yoksa null. */
fun expiryDaysLeft(expiry: Long): Int? =
    if (expiry <= 0L) null else floor((expiry - System.currentTimeMillis()) / 86_400_000.0).toInt()

/**
 * Stateless apart from whether the add form is shown: the caller owns the metrics list and applies
 * additions and deletions through the callbacks, then passes the updated list back in.
 */
@Composable
fun ProfileScreen(
    person: Person,
    metrics: List<BodyMetric>,
    palette: Palette,
    onAddMetric: (Double, Double, Long) -> Unit,
    onDeleteMetric: (BodyMetric) -> Unit,
    onDismiss: () -> Unit
) {
    // Re-sorts only when metrics changes (keys compare by equality). Ascending order lets
    // lastOrNull below pick the newest record.
    val sorted = remember(metrics) { metrics.sortedBy { it.takenAt } }                  // eski → yeni
    // Weight and height are searched separately because a record may carry only one of them (zero
    // means absent), so the two values can come from different dates.
    val lastW = sorted.lastOrNull { it.weightKg > 0 }?.weightKg
    val lastH = sorted.lastOrNull { it.heightCm > 0 }?.heightCm
    // BMI = kg / m². For example, 70 kg and 175 cm gives 70 / 1.75² = 22.86, shown as "22.9".
    val bmi = if (lastW != null && lastH != null && lastH > 0) {
        val m = lastH / 100.0
        lastW / (m * m)
    } else null
    val age = ageYears(person.birthDate)
    // Toggles between the add button and the form; it lives only as long as this composition.
    var showAdd by remember { mutableStateOf(false) }

    // BoxWithConstraints supplies maxHeight, used below to cap the sheet's height.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // arka plan kararması → tıkla kapat
        Box(Modifier.fillMaxSize().background(Color(0x80000000)).clickable(onClick = onDismiss))
        // Declared after the scrim so it draws above it. The sheet is capped at 560dp wide and at
        // maxHeight minus 24dp, so a strip of scrim always stays visible above it. Scroll is
        // applied before padding, so the padding scrolls with the content.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .heightIn(max = maxHeight - 24.dp)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(palette.surface)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, top = 10.dp, end = 18.dp, bottom = 26.dp)
        ) {
            // Handle bar drawn only as decoration; no drag gesture is attached.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(38.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.line)
            )
            Spacer(Modifier.height(12.dp))

            // Başlık: avatar + ad
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar shows the first character of the name; an empty name leaves the
                // circle blank.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(colorOf(person.colorHex)),
                    contentAlignment = Alignment.Center
                ) { Text(person.name.take(1), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(person.name, color = palette.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Produces text such as "34 yaşında · telefonsuz", or "yaş girilmedi" when
                    // ageYears returned null.
                    Text(
                        buildString {
                            append(if (age != null) "$age yaşında" else "yaş girilmedi")
                            if (!person.hasPhone) append(" · telefonsuz")
                        },
                        color = palette.muted, fontSize = 13.sp
                    )
                }
                // A second way to close besides tapping the scrim; both call onDismiss.
                Text("Kapat", Modifier.clickable(onClick = onDismiss), color = palette.muted, fontSize = 14.sp)
            }
            Spacer(Modifier.height(16.dp))

            // Özet şeritleri: Kilo / Boy / VKİ (BMI)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Three equal-width cells; each shows "—" when its value could not be derived.
                StatCell("Kilo", if (lastW != null) "${fmtNum(lastW)} kg" else "—", palette, Modifier.weight(1f))
                StatCell("Boy", if (lastH != null) "${fmtNum(lastH)} cm" else "—", palette, Modifier.weight(1f))
                StatCell("VKİ", if (bmi != null) "%.1f".format(bmi) else "—", palette, Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))

            // Kilo grafiği (Kotlin çizim — kütüphanesiz)
            val weightPts = sorted.filter { it.weightKg > 0 }
            // weightPts leaves out height-only records and keeps the oldest-first order, which
            // LineChart depends on for its first and last timestamps.
            Text("KİLO TAKİBİ", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.surface2)
                    .border(1.dp, palette.line, RoundedCornerShape(14.dp))
                    .padding(14.dp)
            ) {
                // A line needs two points, so zero or one weight record shows a message instead of
                // the chart.
                if (weightPts.size < 2) {
                    Text(
                        if (weightPts.isEmpty()) "Henüz kilo ölçümü yok. Aşağıdan ekle."
                        else "Grafik için en az 2 ölçüm gerekir (şu an 1 var).",
                        color = palette.muted, fontSize = 13.sp
                    )
                } else {
                    LineChart(weightPts.map { it.takenAt to it.weightKg }, palette, "kg")
                }
            }
            Spacer(Modifier.height(16.dp))

            // Yeni ölçüm ekle
            if (!showAdd) {
                BigBtn("＋ Ölçüm ekle (kilo / boy)", palette.accent, Color.White, Modifier.fillMaxWidth()) { showAdd = true }
            } else {
                // A successful save forwards the values and then hides the form. Because
                // AddMetricForm then leaves the composition, its remembered fields reset the next
                // time it opens.
                AddMetricForm(palette, onCancel = { showAdd = false }, onSave = { kg, cm, at ->
                    onAddMetric(kg, cm, at); showAdd = false
                })
            }

            // Ölçüm geçmişi
            if (sorted.isNotEmpty()) {
                // The history section appears only when there is at least one record of either
                // kind.
                Spacer(Modifier.height(18.dp))
                Text("ÖLÇÜM GEÇMİŞİ", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Re-sorted newest-first just for display; sorted itself stays ascending for
                    // the values above.
                    sorted.sortedByDescending { it.takenAt }.forEach { m ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(palette.surface2).padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(fmtDay(m.takenAt), color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // Zero fields are dropped, so a record with both values zero shows
                                // "—".
                                val parts = listOfNotNull(
                                    if (m.weightKg > 0) "${fmtNum(m.weightKg)} kg" else null,
                                    if (m.heightCm > 0) "${fmtNum(m.heightCm)} cm" else null,
                                )
                                Text(parts.joinToString(" · ").ifEmpty { "—" }, color = palette.muted, fontSize = 13.sp)
                            }
                            // Deletes at once, with no confirmation, by handing the record itself
                            // to onDeleteMetric.
                            Text(
                                "Sil",
                                color = palette.crit, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onDeleteMetric(m) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Label above value in a rounded tile. The caller's modifier comes first, so its weight sets the
 * width, and the value is limited to one line.
 */
@Composable
private fun StatCell(label: String, value: String, p: Palette, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(p.surface2)
            .padding(horizontal = 11.dp, vertical = 9.dp)
    ) {
        Text(label, color = p.muted, fontSize = 11.sp)
        Text(value, color = p.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Yeni kilo/boy ölçümü formu; tarih DateDialog ile seçilir. En az bir değer girilince kaydedilir. */
@Composable
private fun AddMetricForm(p: Palette, onCancel: () -> Unit, onSave: (kg: Double, cm: Double, at: Long) -> Unit) {
    // The fields keep the raw typed text; it is parsed only when deciding whether Kaydet is
    // enabled. The date defaults to the moment the form first appears.
    var kg by remember { mutableStateOf("") }
    var cm by remember { mutableStateOf("") }
    var at by remember { mutableStateOf(System.currentTimeMillis()) }
    var pickOpen by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.surface2)
            .border(1.dp, p.line, RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Text("Yeni ölçüm", color = p.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                OutlinedTextField(
                    value = kg, onValueChange = { kg = it },
                    label = { Text("kg") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }
            Box(Modifier.weight(1f)) {
                OutlinedTextField(
                    value = cm, onValueChange = { cm = it },
                    label = { Text("cm") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Tarih: ", color = p.muted, fontSize = 13.sp)
            // Tapping the date opens DateDialog, which is shown below, outside this Column.
            Text(
                fmtDay(at), color = p.accentInk, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(p.accent.copy(alpha = 0.12f))
                    .clickable { pickOpen = true }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            BigBtn("Vazgeç", p.surface, p.fg, Modifier.weight(1f), onCancel)
            // A comma is accepted as the decimal separator, so "72,5" becomes 72.5. Empty or
            // unparsable text becomes 0.0, meaning "not given".
            val k = kg.replace(',', '.').toDoubleOrNull() ?: 0.0
            val c = cm.replace(',', '.').toDoubleOrNull() ?: 0.0
            // At least one positive value is required. Otherwise Kaydet is drawn greyed out and
            // its click does nothing; for example, kg "abc" with cm empty saves nothing.
            val ok = k > 0 || c > 0
            BigBtn("Kaydet", if (ok) p.accent else p.surface, if (ok) Color.White else p.muted, Modifier.weight(1f)) {
                if (ok) onSave(k, c, at)
            }
        }
    }
    // Confirming replaces the chosen date and closes the dialog; dismissing only closes it.
    if (pickOpen) {
        DateDialog(at, p, { at = it; pickOpen = false }, { pickOpen = false })
    }
}

/** Canvas üzerinde basit çizgi grafiği: x = zaman, y = değer. */
@Composable
private fun LineChart(points: List<Pair<Long, Double>>, p: Palette, unit: String) {
    // minOf and maxOf throw on an empty list, so callers must pass points; here at least two are
    // always passed. The value range is padded by 15% of the spread, with a minimum of 1.0. For
    // example, 70–74 kg gives a pad of 0.6, so lo is 69.4 and hi is 74.6. All values equal to 70
    // gives a range of 69–71, which centres the line and avoids dividing by zero.
    val minY = points.minOf { it.second }
    val maxY = points.maxOf { it.second }
    val pad = ((maxY - minY) * 0.15).coerceAtLeast(1.0)
    val lo = minY - pad; val hi = maxY + pad
    // Taking the first and last timestamps assumes the points are in time order. The span is at
    // least 1 ms, so equal timestamps do not divide by zero.
    val t0 = points.first().first; val t1 = points.last().first
    val span = (t1 - t0).coerceAtLeast(1L)

    Column {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The maximum is labelled on the left and the minimum on the right, both from the
            // unpadded values.
            Text("en yüksek ${fmtNum(maxY)} $unit", color = p.muted, fontSize = 11.sp)
            Text("en düşük ${fmtNum(minY)} $unit", color = p.muted, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            val w = size.width; val h = size.height
            // ızgara yatay çizgiler
            for (i in 0..3) {
                // Four lines at 0, h/3, 2h/3 and h, so the top and bottom edges are included.
                val y = i * h / 3f
                drawLine(p.line.copy(alpha = 0.6f), Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            }
            val path = Path()
            // x scales time linearly across the width. y is inverted because canvas y grows
            // downward. For example, 74 kg with lo 69.4 and hi 74.6 gives 1 − 4.6/5.2 ≈ 0.115, so
            // the point sits near the top.
            points.forEachIndexed { idx, (t, v) ->
                val x = ((t - t0).toFloat() / span) * w
                val y = (1f - ((v - lo) / (hi - lo)).toFloat()) * h
                if (idx == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, p.accent, style = Stroke(width = 4f))
            // Dots are drawn after the path so they sit on top of it. An accent disc of 6px has a
            // 2.5px centre in the background colour, which makes a ring.
            points.forEach { (t, v) ->
                val x = ((t - t0).toFloat() / span) * w
                val y = (1f - ((v - lo) / (hi - lo)).toFloat()) * h
                drawCircle(p.accent, 6f, Offset(x, y))
                drawCircle(p.surface2, 2.5f, Offset(x, y))
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Labels the first and last measurement dates under the chart's left and right edges.
            Text(D_SHORT.format(Date(t0)), color = p.muted, fontSize = 11.sp)
            Text(D_SHORT.format(Date(t1)), color = p.muted, fontSize = 11.sp)
        }
    }
}
