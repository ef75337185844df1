/*
 * Renders a bottom sheet for managing people: each person is a card that opens their profile, and
 * a pencil opens an inline editor with save and a two-step delete. A form below the list adds
 * someone without a phone. PeopleSheet owns which card is being edited or awaiting delete
 * confirmation and passes those flags to PersonRow, which keeps its own draft name, color and
 * birth date. All changes reach storage only through the caller's onAdd, onUpdate and onDelete
 * callbacks; the sheet holds only transient UI state. A birth date of 0 means unset throughout,
 * and ColorRow limits color choice to a fixed swatch list.
 */
package com.galvavex.eczadolabi.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.Person

/**
 * Fixed set of eight hex colors offered for a person; the first entry is the add form's default
 * and is restored after each add. ColorRow matches the selection by exact string equality, so a
 * stored colorHex outside this list, or the same color in different letter case, shows no
 * selection ring.
 */
private val PERSON_SWATCHES = listOf("#2E96E6", "#E0618F", "#E0A53C", "#0E8F7E", "#5B3E9E", "#D23B3B", "#2E8B57", "#C05B2A")

/**
 * Sheet entry point; persons are drawn in the given order, and selfCid decides which card carries
 * the "sen" badge and cannot be deleted.
 */
@Composable
fun PeopleSheet(
    persons: List<Person>,
    selfCid: String,
    palette: Palette,
    onAdd: (name: String, colorHex: String, birthDate: Long) -> Unit,
    onUpdate: (Person) -> Unit,
    onDelete: (Person) -> Unit,
    onOpenProfile: (Person) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each of these holds a single id, so at most one card is in edit mode and at most one shows
    // the delete confirmation at any time.
    var editingId by remember { mutableStateOf<Long?>(null) }
    var confirmDeleteId by remember { mutableStateOf<Long?>(null) }
    var newName by remember { mutableStateOf("") }
    var newColor by remember { mutableStateOf(PERSON_SWATCHES[0]) }
    // 0L means no birth date was chosen, so onAdd receives 0 when the optional date is skipped.
    var newBirth by remember { mutableStateOf(0L) }
    var newPicker by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Dimmed full-screen backdrop behind the sheet; tapping it calls onDismiss.
        Box(Modifier.fillMaxSize().background(Color(0x80000000)).clickable { onDismiss() })
        // Caps the sheet width at 560dp and anchors it to the bottom. Its height stays 24dp below
        // the height BoxWithConstraints reports, so a strip of backdrop stays visible above it,
        // and the content scrolls when it is taller than that.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().align(Alignment.BottomCenter)
                .heightIn(max = maxHeight - 24.dp)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(palette.surface)
                .verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 26.dp),
        ) {
            Box(
                Modifier.align(Alignment.CenterHorizontally).width(38.dp).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(palette.line)
            )
            Spacer(Modifier.height(12.dp))
            Text("Kişiler", color = palette.fg, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Üstüne dokun → profil/ölçümler. Kalem → düzenle/sil.",
                color = palette.muted, fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))

            // A person whose cid is empty is never flagged as self, even when selfCid is also
            // empty.
            persons.forEach { p ->
                val self = p.cid.isNotEmpty() && p.cid == selfCid
                val editing = editingId == p.id
                val confirming = confirmDeleteId == p.id
                // Tapping the pencil on the card already being edited closes it, and tapping
                // another card moves edit mode there; both clear any pending delete confirmation.
                // onSave trims the name before sending the update and then leaves edit mode.
                // onDelete clears both flags, so no id lingers for a removed person.
                PersonRow(
                    p, self, palette,
                    isEditing = editing,
                    isConfirmingDelete = confirming,
                    hasMany = persons.size > 1,
                    onOpen = { onOpenProfile(p) },
                    onEdit = { editingId = if (editingId == p.id) null else p.id; confirmDeleteId = null },
                    onSave = { name, color, birth ->
                        onUpdate(p.copy(name = name.trim(), colorHex = color, birthDate = birth))
                        editingId = null
                    },
                    onRequestDelete = { confirmDeleteId = p.id },
                    onCancelDelete = { confirmDeleteId = null },
                    onDelete = { onDelete(p); confirmDeleteId = null; editingId = null },
                )
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            Spacer(Modifier.height(14.dp))
            Text("TELEFON KULLANMAYAN BİRİNİ EKLE", color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Dede, bebek gibi kendi telefonu olmayanlar için.", color = palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(value = newName, onValueChange = { newName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Ad") }, keyboardOptions = KeyboardOptions.Default, singleLine = true)
            Spacer(Modifier.height(10.dp))
            ColorRow(selected = newColor, palette = palette, onSelect = { newColor = it })
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Doğum tarihi: ", color = palette.muted, fontSize = 13.sp)
                // Shows the formatted day only once a positive timestamp has been picked;
                // otherwise it shows the optional-choice placeholder.
                Text(
                    text = if (newBirth > 0L) fmtDay(newBirth) else "Seç (isteğe bağlı)",
                    color = if (newBirth > 0L) palette.accentInk else palette.muted,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(palette.surface2)
                        .clickable { newPicker = true }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            // With a blank name the button does nothing, and its label and muted colors signal
            // that a name is required. After a successful add, the name, color and birth fields
            // reset to their initial values.
            BigBtn(
                text = if (newName.isNotBlank()) "＋ Kişi ekle" else "Ad gir",
                bg = if (newName.isNotBlank()) palette.accent else palette.surface2,
                fg = if (newName.isNotBlank()) Color.White else palette.muted,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (newName.isNotBlank()) {
                        onAdd(newName, newColor, newBirth)
                        newName = ""; newColor = PERSON_SWATCHES[0]; newBirth = 0L
                    }
                },
            )

            Spacer(Modifier.height(16.dp))
            BigBtn(text = "Kapat", bg = palette.surface2, fg = palette.fg, modifier = Modifier.fillMaxWidth(), onClick = onDismiss)
        }

        // Drawn after the sheet column inside the same box, so the dialog layers on top. Picking
        // stores the timestamp and closes the dialog; dismissing closes it with no change.
        if (newPicker) {
            DateDialog(newBirth, palette, onPick = { newBirth = it; newPicker = false }, onDismiss = { newPicker = false })
        }
    }
}

/**
 * Draws one card: a tappable summary that opens the profile, plus an edit toggle. While isEditing,
 * it also shows the draft editor and a delete section. Delete is offered only when the person is
 * not self and hasMany is true; otherwise a note says why. Drafts stay local and reach the caller
 * only through onSave.
 */
@Composable
private fun PersonRow(
    p: Person,
    isSelf: Boolean,
    palette: Palette,
    isEditing: Boolean,
    isConfirmingDelete: Boolean,
    hasMany: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onSave: (name: String, color: String, birthDate: Long) -> Unit,
    onRequestDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on p.id and isEditing, so each time edit mode opens or closes the drafts reset to the
    // stored values and unsaved changes are dropped.
    var name by remember(p.id, isEditing) { mutableStateOf(p.name) }
    var color by remember(p.id, isEditing) { mutableStateOf(p.colorHex) }
    var birth by remember(p.id, isEditing) { mutableStateOf(p.birthDate) }
    // Uses the same keys as the drafts, so an open date dialog is closed whenever edit mode
    // toggles.
    var birthPicker by remember(isEditing, p.id) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.surface2)
            .border(1.dp, palette.line, RoundedCornerShape(14.dp)).padding(12.dp)
    ) {
        // ÜST — avatar + ad + yaş + alt-metin (özet). Dokununca profil açılır.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { onOpen() }.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While editing, the avatar previews the draft color; otherwise it uses the stored
                // colorHex.
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(colorOf(if (isEditing) color else p.colorHex)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the first character of the stored name as the avatar initial; an empty
                    // name leaves the circle blank.
                    Text(p.name.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.name, color = palette.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (isSelf) {
                            Spacer(Modifier.width(6.dp))
                            Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(palette.accent.copy(alpha = 0.16f)).padding(horizontal = 6.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
                                Text("sen", color = palette.accentInk, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    val age = ageYears(p.birthDate)
                    // Joins whichever parts are present with " · ". Age 72 and no phone gives "72
                    // yaşında · telefonsuz · profili aç ›"; no age and a phone gives just "profili
                    // aç ›".
                    val sub = listOfNotNull(age?.let { "$it yaşında" }, if (!p.hasPhone) "telefonsuz" else null, "profili aç ›").joinToString(" · ")
                    Text(sub, color = palette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Box(
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(if (isEditing) palette.accent.copy(alpha = 0.16f) else palette.surface).clickable { onEdit() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Edit, contentDescription = "düzenle", modifier = Modifier.size(18.dp), tint = if (isEditing) palette.accentInk else palette.muted)
            }
        }

        // DÜZENLE — ad, renk, doğum, kaydet
        if (isEditing) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Ad") }, singleLine = true)
            Spacer(Modifier.height(10.dp))
            ColorRow(selected = color, palette = palette, onSelect = { color = it })
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Doğum tarihi: ", color = palette.muted, fontSize = 13.sp)
                Text(
                    text = if (birth > 0L) fmtDay(birth) else "Seç",
                    color = if (birth > 0L) palette.accentInk else palette.muted,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(palette.surface)
                        .clickable { birthPicker = true }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // A blank draft name makes Save do nothing and keeps edit mode open; leaving edit
                // mode after a save is done by the parent's onSave.
                BigBtn(text = "Kaydet", bg = palette.accent, fg = Color.White, modifier = Modifier.weight(1f), onClick = { if (name.isNotBlank()) onSave(name, color, birth) })
            }

            // ALT — kendin silinemez; çoksa & silinebilirse Sil/Vazgeç şeridi
            if (isSelf) {
                Spacer(Modifier.height(8.dp))
                Text("Bu senin profilin.", color = palette.muted, fontSize = 12.sp)
            } else if (hasMany) {
                Spacer(Modifier.height(8.dp))
                // The first tap only sets confirmDeleteId in the parent; the real onDelete runs
                // from the confirm strip's "Evet, sil" button.
                if (!isConfirmingDelete) {
                    Text(
                        "🗑️  Bu kişiyi sil", color = palette.crit, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).clickable { onRequestDelete() }.padding(vertical = 10.dp),
                    )
                } else {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.crit.copy(alpha = 0.12f))
                            .border(1.dp, palette.crit.copy(alpha = 0.5f), RoundedCornerShape(12.dp)).padding(12.dp)
                    ) {
                        Text("“" + p.name + "” silinsin mi?", color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text("Bu kişinin talimatları, alarmları, ölçümleri ve yalnız kendine ait ilaçları da silinir.", color = palette.muted, fontSize = 12.sp)
                        Spacer(Modifier.height(10.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                            BigBtn(text = "Vazgeç", bg = palette.surface, fg = palette.fg, modifier = Modifier.weight(1f), onClick = onCancelDelete)
                            BigBtn(text = "Evet, sil", bg = palette.crit, fg = Color.White, modifier = Modifier.weight(1f), onClick = onDelete)
                        }
                    }
                }
            } else {
                Spacer(Modifier.height(8.dp))
                Text("Son kişi silinemez.", color = palette.muted, fontSize = 12.sp)
            }
        }
    }

    // Changes only the draft birth date, not the person; the date reaches the caller only when
    // Kaydet is tapped.
    if (birthPicker) DateDialog(birth, palette, onPick = { birth = it; birthPicker = false }, onDismiss = { birthPicker = false })
}

/**
 * Draws every swatch as a 32dp circle, and the one equal to selected gets a 3dp ring in the
 * foreground color. Tapping a swatch reports its hex string through onSelect.
 */
@Composable
private fun ColorRow(selected: String, palette: Palette, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        for (c in PERSON_SWATCHES) {
            Box(
                modifier = Modifier.size(32.dp).clip(CircleShape).background(colorOf(c))
                    .border(if (c == selected) 3.dp else 0.dp, palette.fg, CircleShape).clickable { onSelect(c) },
            )
        }
    }
}
