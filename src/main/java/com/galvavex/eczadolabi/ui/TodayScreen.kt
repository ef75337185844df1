/*
 * Builds the "today" view for the selected person by joining that person's active regimens with
 * their medicines and matching today's dose logs against each regimen's scheduled times. The data
 * flows from UiState into two DoseSlot lists: timed slots and as-needed (prn) slots. The earliest
 * useful slot is then chosen as the next dose. TimelineRow and PrnRow draw each slot, and
 * TakeButton passes taps to onTake with the slot's medicine. Nothing is stored here, and every
 * value is recomputed from state on each composition.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.Medicine
import com.galvavex.eczadolabi.data.startOfDayMillis
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turkish pattern giving the day number, full month name and weekday for the header line.
 */
private val DAY_FMT = SimpleDateFormat("d MMMM EEEE", Locale("tr"))

@Composable
fun TodayScreen(state: UiState, palette: Palette, onTake: (Medicine) -> Unit) {
    val person = state.persons.find { it.id == state.selectedId }
    // Current clock time as "HH:mm" text, refreshed only when state changes. Slot times are
    // compared with it as strings, which follows clock order only when both share the zero-padded
    // 24-hour form, e.g. "08:00" < "14:30".
    val now = remember(state) { SimpleDateFormat("HH:mm", Locale("tr")).format(Date()) }
    // Keyed on nothing, so the label is computed once while this composable stays in composition
    // and does not roll over at midnight by itself.
    val dayLabel = remember { DAY_FMT.format(Date()) }
    // Logs taken at or after this start-of-day instant count as today's doses.
    val sod = remember(state) { startOfDayMillis() }
    val todays = state.logs.filter { it.personId == state.selectedId && it.takenAt >= sod }
    // Counts are keyed by medicineId, not by regimen, so two active regimens of the same medicine
    // share one taken count.
    val takenMap = todays.groupingBy { it.medicineId }.eachCount()

    val active = state.regimens.filter { it.personId == state.selectedId && it.active }

    val slots = mutableListOf<DoseSlot>()
    val prn = mutableListOf<DoseSlot>()
    for (r in active) {
        // Regimens whose medicine is missing from allMeds are skipped silently.
        val m = state.allMeds.firstOrNull { it.id == r.medicineId } ?: continue
        val takenCount = takenMap[m.id] ?: 0
        if (r.prn) {
            prn.add(DoseSlot(m, r, "", prn = true, taken = false, past = false, takenCount = takenCount))
        } else {
            // Doses logged today are counted against the earliest times first
            regimenTimes(r).sorted().forEachIndexed { i, t ->
                val taken = i < takenCount
                // With times 08:00, 14:00 and 20:00, one dose logged and now at "15:00", the 08:00
                // slot is taken, 14:00 is past and 20:00 is still upcoming.
                slots.add(DoseSlot(m, r, t, prn = false, taken = taken, past = !taken && t < now, takenCount = takenCount))
            }
        }
    }
    // Merges every medicine's slots into one timeline ordered by time text.
    slots.sortBy { it.time }
    // Prefers the first untaken slot that is not yet due and falls back to the earliest overdue
    // one. It is null when every slot is taken or there are no slots.
    val nextSlot = (slots.firstOrNull { !it.taken && !it.past } ?: slots.firstOrNull { !it.taken })
    val takenTotal = slots.count { it.taken }
    val plannedTotal = slots.size

    Column(
        Modifier.fillMaxWidth().widthIn(max = 620.dp)
            .padding(horizontal = 16.dp).padding(top = 6.dp, bottom = 90.dp)
    ) {
        Text(dayLabel.replaceFirstChar { it.uppercase() }, color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        // An unknown selectedId leaves the name empty, so only the "bugün" suffix shows.
        Text("${person?.name ?: ""} · bugün", color = palette.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // The progress line counts only timed slots, never prn doses.
        if (plannedTotal > 0) {
            Text("Planlı $plannedTotal dozun $takenTotal tanesi alındı", color = palette.muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        // The empty message appears only when there are neither timed nor prn entries.
        if (slots.isEmpty() && prn.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 50.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Bugün için plan yok", color = palette.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("Bir ilacın detayından bu kişi için talimat ekleyebilirsin.", color = palette.muted, fontSize = 13.sp)
            }
        }

        for (s in slots) {
            TimelineRow(s, s == nextSlot, palette, onTake)
            Spacer(Modifier.height(10.dp))
        }

        if (prn.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("GEREKİNCE", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(9.dp))
            for (s in prn) { PrnRow(s, palette, onTake); Spacer(Modifier.height(10.dp)) }
        }
    }
}

@Composable
private fun TimelineRow(s: DoseSlot, isNext: Boolean, p: Palette, onTake: (Medicine) -> Unit) {
    // Colour priority is taken, then overdue, then next, then neutral, so an overdue slot that is
    // also next shows the warning colour.
    val timeColor = when { s.taken -> p.good; s.past -> p.warn; isNext -> p.accent; else -> p.muted }
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(p.surface)
            .border(if (isNext) 1.5.dp else 1.dp, if (isNext) p.accent else p.line, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.widthIn(min = 52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.time, color = timeColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
            if (isNext) Text("sıradaki", color = p.accent, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
        }
        Spacer(Modifier.width(10.dp))
        LogoTile(s.med)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(s.med.name, color = p.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Meal codes are translated through MEAL_TR, and a code without an entry is shown raw.
            Text("${fmtNum(s.reg.dosePerIntake)} ${s.med.unit} · ${MEAL_TR[s.reg.meal] ?: s.reg.meal}",
                color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        if (s.taken) {
            Box(Modifier.size(34.dp).clip(CircleShape).background(p.good.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Check, contentDescription = "alındı", modifier = Modifier.size(20.dp), tint = p.good)
            }
        } else {
            // Tapping sends the medicine, not this slot's time, so which slot turns taken follows
            // only from the earliest-first log counting in TodayScreen.
            TakeButton(if (s.past) p.warn else p.accent) { onTake(s.med) }
        }
    }
}

@Composable
private fun PrnRow(s: DoseSlot, p: Palette, onTake: (Medicine) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(p.surface)
            .border(1.dp, p.line, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogoTile(s.med)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(s.med.name, color = p.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows today's count against maxPerDay and the minimum gap in hours. The row only
            // displays these limits, and its button stays available regardless.
            Text("Gerekince · bugün ${s.takenCount}/${s.reg.maxPerDay} · arada ${s.reg.minGapHours} sa",
                color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        TakeButton(p.accent) { onTake(s.med) }
    }
}

/**
 * Pill-shaped "Al" button whose whole clipped area is clickable. The caller's colour separates
 * overdue doses from normal ones.
 */
@Composable
private fun TakeButton(color: Color, onClick: () -> Unit) {
    Box(
        Modifier.clip(CircleShape).background(color).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Al", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
