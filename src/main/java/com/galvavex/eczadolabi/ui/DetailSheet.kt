/*
 * Shows one medicine's details as an overlay: a dimmed backdrop that calls onDismiss when tapped,
 * and a scrollable card that either fades and scales in at the centre (wide) or slides up from the
 * bottom. DetailSheet works out everything it shows from its parameters: the current person's
 * regimen, every regimen for this medicine, the fill percentage and the expiry days. Its only
 * local state is the entry animation and the delete confirmation. Every change (take, stock up or
 * down, edit instruction, speak, delete, close) goes back to the caller through a callback.
 * InfoCell, StepBtn and BigBtn are small styled blocks used to build the card's rows.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.Person
import com.galvavex.eczadolabi.data.Regimen

// İlaç detayı, doz talimatı, son kullanma ve sesli okuma. Geniş ekranda
// ortada modal kart, telefonda alttan kayan çekmece gelir.
@Composable
fun DetailSheet(med: Medicine, palette: Palette, wide: Boolean,
                persons: List<Person>, regimens: List<Regimen>, personId: Long?,
                daysLeft: Int?, conflicts: List<Medicine>, onEditRegimen: () -> Unit,
                onDismiss: () -> Unit, onTake: () -> Unit, onPlus: () -> Unit,
                onMinus: () -> Unit, onSpeak: (String) -> Unit, onDelete: () -> Unit) {
    // Lives only in this composition, so it starts as false each time the sheet is composed anew.
    // It decides whether the delete link or the confirmation panel is drawn.
    var confirmDel by remember { mutableStateOf(false) }
    val pct = pctOf(med.have, med.full)
    // Needs a non-null personId. When personId is null nothing matches, so the dose, next-intake
    // and instruction fields fall back to "—" or the "not entered" text even if regimens exist. If
    // several regimens share this medicine and person, only the first one is used.
    val myReg = regimens.firstOrNull { it.medicineId == med.id && personId != null && it.personId == personId }
    // Ignores personId on purpose. It feeds the per-person dose list further down, which appears
    // only when this list holds more than one regimen.
    val medRegs = regimens.filter { it.medicineId == med.id }
    // Falls back to "Bu kişi" when personId is null or no person has that id. The name is used in
    // labels and in the spoken text.
    val pName = persons.firstOrNull { personId != null && it.id == personId }?.name ?: "Bu kişi"

    // open starts false and is set true once after the first composition. animateFloatAsState
    // therefore sees a change and moves anim from 0 to 1 over 300 ms. If open started as true, the
    // entry animation would be skipped.
    val open = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { open.value = true }
    // anim drives the backdrop alpha (0 up to 0.5) and the card's alpha and scale, or its vertical
    // offset.
    val anim by animateFloatAsState(if (open.value) 1f else 0f, tween(300), label = "sheet")

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxH caps the card height: 48dp less than the screen on wide layouts, 24dp less on
        // phones. This leaves part of the backdrop visible around the card.
        val maxH = maxHeight
        // Drawn before the card so the card sits on top of it. Taps on the dark area outside the
        // card reach onDismiss.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f * anim)).clickable(onClick = onDismiss))
        val cardMod = if (wide) {
            // Wide layout: the scale runs from 0.94 to 1.0 while alpha rises with anim. For
            // example, at anim 0.5 the scale is 0.97 and the alpha is 0.5.
            Modifier.align(Alignment.Center).padding(16.dp).widthIn(max = 460.dp).fillMaxWidth()
                .heightIn(max = maxH - 48.dp)
                .graphicsLayer { alpha = anim; val s = 0.94f + 0.06f * anim; scaleX = s; scaleY = s }
                .clip(RoundedCornerShape(24.dp))
        } else {
            // Phone layout: translationY = (1 − anim) × 760dp. At anim 0 the card sits 760dp
            // lower, at 0.5 it is 380dp lower, and at 1 it is in place. Only the top corners are
            // rounded because the card meets the bottom edge.
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .heightIn(max = maxH - 24.dp)
                .graphicsLayer { translationY = (1f - anim) * 760.dp.toPx() }
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        }
        // The modifier order matters. The background goes under the clipped card, and the padding
        // comes after verticalScroll, so the padding scrolls with the content instead of staying
        // fixed.
        Column(cardMod.background(palette.surface).verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 10.dp, bottom = 26.dp)) {
            Box(Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(palette.line))
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(92.dp), contentAlignment = Alignment.Center) { MedVisual(med, palette) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LogoTile(med, 30)
                        Spacer(Modifier.width(8.dp))
                        Text(med.name, color = palette.fg, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(2.dp))
                    // Adds "ortak kutu" or "kişisel" after the category, depending on med.shared.
                    Text(med.category + (if (med.shared) "  ·  ortak kutu" else "  ·  kişisel"), color = palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            // The conflicts list is supplied by the caller. The warning quotes med.ingredient and
            // joins the conflicting medicines' names with commas.
            if (conflicts.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                        .background(palette.warn.copy(alpha = 0.14f))
                        .border(1.dp, palette.warn.copy(alpha = 0.5f), RoundedCornerShape(13.dp))
                        .padding(13.dp)
                ) {
                    Text("⚠️  Aynı etken madde", color = palette.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "Bu ilaçta “${med.ingredient}” var. Dolapta aynı maddeyi içeren: " +
                            conflicts.joinToString(", ") { it.name } +
                            ". İkisini birlikte alırsan fazla doz olabilir — dikkat.",
                        color = palette.fg, fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Shows stock as have / full followed by the unit, each number formatted by
                // fmtNum.
                InfoCell("Kalan", fmtNum(med.have) + " / " + fmtNum(med.full) + " " + med.unit, palette, Modifier.weight(1f))
                // pct is cut to a whole number by toInt(). For example, 73.9 displays as "%73
                // dolu". The same unrounded pct picks the colour through statusColor.
                InfoCell("Durum", "%" + pct.toInt() + " dolu", palette, Modifier.weight(1f), valueColor = statusColor(palette, pct))
            }
            // When daysLeft is null the cell is hidden. A value of 5 or less, including 0 or a
            // negative number, switches the text to the warning colour.
            if (daysLeft != null) {
                Spacer(Modifier.height(9.dp))
                InfoCell(
                    "Tahmini yeterlilik",
                    "yaklaşık " + daysLeft + " gün yeter", palette, Modifier.fillMaxWidth(),
                    valueColor = if (daysLeft <= 5) palette.warn else palette.fg,
                )
            }
            // An expiry of 0 or less counts as not set, and the whole cell is hidden.
            // expiryDaysLeft may still return null, which gives the plain colour and the generic
            // label.
            if (med.expiry > 0) {
                Spacer(Modifier.height(9.dp))
                val ed = expiryDaysLeft(med.expiry)
                // Worked cases: ed = −3 gives the critical colour and "GEÇTİ (3 gün önce)". ed = 0
                // gives the warning colour and "0 gün kaldı". ed = 60 is still a warning, while ed
                // = 61 shows the plain colour and the generic label.
                val eCol = when {
                    ed == null -> palette.fg
                    ed < 0 -> palette.crit
                    ed <= 60 -> palette.warn
                    else -> palette.fg
                }
                val eLbl = when {
                    ed != null && ed < 0 -> "Son kullanma · GEÇTİ (" + (-ed) + " gün önce)"
                    ed != null && ed <= 60 -> "Son kullanma · " + ed + " gün kaldı"
                    else -> "Son kullanma tarihi"
                }
                InfoCell(eLbl, fmtDay(med.expiry), palette, Modifier.fillMaxWidth(), valueColor = eCol)
            }
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // The dose label uses pName even when there is no regimen, so it reads as that
                // person's missing dose.
                InfoCell("Doz (" + pName + ")", myReg?.let { fmtNum(it.dosePerIntake) + " " + med.unit } ?: "—", palette, Modifier.weight(1f))
                InfoCell("Sıradaki", myReg?.let { regimenNext(it) } ?: "—", palette, Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                    .background(palette.accent.copy(alpha = 0.09f))
                    .border(1.dp, palette.accent.copy(alpha = 0.22f), RoundedCornerShape(13.dp))
                    .padding(13.dp)
            ) {
                Text("📋  " + pName + " için talimat", color = palette.accentInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(myReg?.let { regimenSummary(it, med.unit) } ?: "Henüz girilmedi — aşağıdan ekle",
                    color = palette.fg, fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                BigBtn("✎ Talimatı düzenle", palette.surface2, palette.fg, Modifier.weight(1f), onEditRegimen)
                // The sentence is built when the button is clicked, from the current med and
                // regimen. Its shape is "name. pName için. summary-or-'Talimat girilmedi'. Kalan
                // have unit."
                BigBtn("🔊 Sesli oku", palette.surface2, palette.fg, Modifier.weight(1f), {
                    onSpeak(med.name + ". " + pName + " için. " + (myReg?.let { regimenSummary(it, med.unit) } ?: "Talimat girilmedi") + ". Kalan " + fmtNum(med.have) + " " + med.unit + ".")
                })
            }
            // Shown only when two or more regimens share this medicine, whoever they belong to.
            // Each row looks up its person by id. If no person matches, the row shows "?" and a
            // colour made from "#888".
            if (medRegs.size > 1) {
                Spacer(Modifier.height(14.dp))
                Text("KİŞİYE ÖZEL DOZLAR · kutu ortak", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(7.dp))
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    for (r in medRegs) {
                        val pp = persons.firstOrNull { it.id == r.personId }
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface2).padding(horizontal = 11.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The avatar letter is take(1) of the name, so an empty name gives an
                            // empty circle rather than an error.
                            Box(Modifier.clip(CircleShape).size(28.dp).background(colorOf(pp?.colorHex ?: "#888")), contentAlignment = Alignment.Center) { Text((pp?.name ?: "?").take(1), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            Spacer(Modifier.width(10.dp))
                            Column { Text(pp?.name ?: "?", color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text(regimenDoseShort(r, med.unit), color = palette.muted, fontSize = 12.sp) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The minus and plus buttons only call the callbacks. The number shown is med.have, so
            // it changes only when the caller passes an updated Medicine.
            Text("Stok düzelt", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StepBtn("−", palette, onMinus)
                Spacer(Modifier.width(14.dp))
                Text(fmtNum(med.have) + " " + med.unit, color = palette.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(14.dp))
                StepBtn("+", palette, onPlus)
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                BigBtn("Kapat", palette.surface2, palette.fg, Modifier.weight(1f), onDismiss)
                // "Aldım" only calls onTake. This sheet never changes stock or history by itself.
                BigBtn("✓ Aldım", palette.accent, Color.White, Modifier.weight(1f), onTake)
            }
            // Silme önce onay ister.
            Spacer(Modifier.height(10.dp))
            // Deleting takes two steps. The first tap only sets confirmDel. onDelete is reachable
            // only through "Evet, sil", and "Vazgeç" sets confirmDel back to false.
            if (!confirmDel) {
                Text(
                    "🗑️  Bu ilacı dolaptan sil",
                    color = palette.crit,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable { confirmDel = true }.padding(vertical = 11.dp),
                )
            } else {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                        .background(palette.crit.copy(alpha = 0.12f))
                        .border(1.dp, palette.crit.copy(alpha = 0.5f), RoundedCornerShape(13.dp))
                        .padding(13.dp)
                ) {
                    Text("“" + med.name + "” silinsin mi?", color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "İlaç, talimatları ve alarmları silinir. Aile kullanıyorsa herkesten silinir. Alım geçmişi kalır.",
                        color = palette.muted, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(11.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        BigBtn("Vazgeç", palette.surface2, palette.fg, Modifier.weight(1f)) { confirmDel = false }
                        BigBtn("Evet, sil", palette.crit, Color.White, Modifier.weight(1f), onDelete)
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoCell(label: String, value: String, pal: Palette, modifier: Modifier, valueColor: Color = pal.fg) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(pal.surface2).padding(horizontal = 11.dp, vertical = 9.dp)) {
        Text(label, color = pal.muted, fontSize = 11.sp)
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun StepBtn(label: String, pal: Palette, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(12.dp)).size(42.dp).background(pal.surface2).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = pal.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BigBtn(text: String, bg: Color, fg: Color,
           modifier: Modifier, onClick: () -> Unit) {
    Box(modifier.clip(RoundedCornerShape(13.dp)).background(bg).clickable(onClick = onClick).padding(vertical = 13.dp), contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
