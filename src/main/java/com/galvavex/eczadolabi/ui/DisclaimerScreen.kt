/*
 * Shows a scrollable disclaimer and terms page that the user must explicitly accept before moving
 * on. A fixed list of title and body pairs is rendered in order beneath a heading, followed by a
 * toggleable agreement row and a full-width button. A single remembered boolean drives the row's
 * highlight, the tick mark, and the button's label and colours. The caller's onAccept callback is
 * reached only from that button and only while the box is ticked; nothing is stored here.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ordered title and body pairs, rendered top to bottom by the forEach in DisclaimerScreen. Each
 * title carries its own number inside the string, so inserting or reordering an entry means
 * renumbering the titles by hand.
 */
private val SECTIONS = listOf(
    "1. Tıbbi tavsiye değildir" to "Ecza Dolabı bir tıbbi cihaz, teşhis aracı veya sağlık danışmanlığı hizmeti değildir. Uygulama hiçbir ilaç, doz, tedavi ya da sağlık önerisinde bulunmaz. Yalnızca, hekiminiz tarafından verilen kullanım talimatlarının sizin tarafınızdan sisteme girilmesiyle bu talimatların takibini ve hatırlanmasını kolaylaştırmayı amaçlar.",
    "2. Bilgilerin doğruluğu" to "Sisteme girilen ilaç, doz, saat ve talimat bilgilerinin doğruluğu ve güncelliği tamamen kullanıcının sorumluluğundadır. İlaçlarınızı yalnızca hekiminizin ve eczacınızın yönlendirmesiyle kullanınız.",
    "3. Hatırlatıcılar garanti değildir" to "Uygulamanın alarm ve hatırlatıcıları; telefonun kapalı veya sessiz olması, pil/güç optimizasyonu, bildirim izinlerinin kapalı olması, internet veya bulut (sunucu) kesintileri, senkronizasyon gecikmeleri, yazılım/donanım hataları, güncellemeler ve benzeri nedenlerle gecikebilir, yanlış zamanda gelebilir, hiç gelmeyebilir ya da hatalı bilgi gösterebilir. Bu nedenle bir dozun unutulması, atlanması, geç ya da fazla alınması dahil ortaya çıkabilecek tüm sonuçlar kullanıcının sorumluluğundadır.",
    "4. Garanti verilmez" to "Uygulama \"olduğu gibi\" sunulur. Kesintisiz veya hatasız çalışacağına, verilerin her koşulda korunacağına ya da belirli bir amaca uygun olacağına dair açık veya zımni hiçbir garanti verilmez. Uygulamanın kullanımından doğabilecek doğrudan veya dolaylı zararlardan geliştirici sorumlu tutulamaz.",
    "5. Acil durumlar" to "Sağlığınıza dair bir sorun, şüphe veya acil durumda uygulamaya güvenmeyiniz; vakit kaybetmeden hekiminize, eczacınıza ya da acil sağlık hattına (112) başvurunuz.",
)

/**
 * Renders the page and calls onAccept when the bottom button is pressed with the agreement ticked.
 * palette supplies the themed colours; only the badge background and the white tick and button
 * text are fixed here.
 */
@Composable
fun DisclaimerScreen(palette: Palette, onAccept: () -> Unit) {
    // Starts unticked; because it uses remember rather than rememberSaveable, it goes back to
    // false whenever the screen leaves composition or the activity is recreated, such as on
    // rotation.
    var checked by remember { mutableStateOf(false) }
    // The outer Box paints the background across the whole screen, so on wide displays the space
    // beside the capped column is coloured too. The column places itself with its own
    // align(TopCenter).
    Box(modifier = Modifier.fillMaxSize().background(palette.bg), contentAlignment = Alignment.TopStart) {
        // Order matters here. widthIn followed by fillMaxSize gives a width of min(parent, 620dp).
        // verticalScroll comes before the insets and padding, so the system-bar gap and the
        // 22/28dp padding scroll along with the content rather than staying fixed.
        Column(
            modifier = Modifier
                .widthIn(max = 620.dp) // centre & cap width
                .fillMaxSize()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 22.dp, vertical = 28.dp),
        ) {
            // A fixed 52dp rounded badge holding a cross glyph; it is purely decorative and has no
            // click handling.
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFE23B2E)),
                contentAlignment = Alignment.Center,
            ) { Text("✚", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.height(16.dp))
            Text("Sorumluluk Reddi ve Kullanım Koşulları", color = palette.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Lütfen uygulamayı kullanmadan önce aşağıdaki beyanı dikkatle okuyunuz.", color = palette.muted, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

            // Each Pair is destructured into title and body. There is 5dp between a title and its
            // body and 16dp after each body, so the last section is also followed by 16dp before
            // the closing statement.
            SECTIONS.forEach { (title, body) ->
                Text(title, color = palette.accentInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                Text(body, color = palette.fg, fontSize = 14.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                "Bu beyanı kabul ederek yukarıdaki koşulları okuduğunuzu, anladığınızı ve kabul ettiğinizi beyan edersiniz.",
                color = palette.muted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            // The whole row below is clickable, not just the small box, so tapping the label text
            // also toggles the state. Each tap flips checked, so a second tap unticks it.
            Spacer(Modifier.height(22.dp))
            // Explicit agreement checkbox
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (checked) palette.accent.copy(alpha = 0.10f) else palette.surface)
                    .border(1.dp, if (checked) palette.accent else palette.line, RoundedCornerShape(14.dp))
                    .clickable { checked = !checked }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 26dp box that shows the accent fill with a white tick when checked, and an
                // empty surface2 fill with a line border otherwise.
                Box(
                    Modifier.size(26.dp).clip(RoundedCornerShape(7.dp))
                        .background(if (checked) palette.accent else palette.surface2)
                        .border(1.dp, if (checked) palette.accent else palette.line, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center,
                ) { if (checked) Text("✓", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.size(12.dp))
                Text("Okudum, anladım ve kabul ediyorum.", color = palette.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(16.dp))
            // The button is always clickable. The if inside its lambda is what keeps onAccept from
            // running while unticked, and the label switches to tell the user to tick the box.
            // Each press while ticked calls onAccept. If the user unticks, the label and colours
            // revert on the next recomposition.
            BigBtn(
                if (checked) "Kabul et ve başla" else "Devam etmek için kutuyu işaretle",
                if (checked) palette.accent else palette.surface2,
                if (checked) Color.White else palette.muted,
                Modifier.fillMaxWidth(),
            ) { if (checked) onAccept() }
        }
    }
}
