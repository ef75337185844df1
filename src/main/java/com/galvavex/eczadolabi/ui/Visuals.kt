/*
 * Draws medicine visuals in Compose: an animated progress ring with a tablet or capsule inside for
 * solid forms, and a bottle whose liquid level and wave follow the stock for syrups. Both use
 * pctOf to turn have/full into a 0–100 percentage. Both use colorOf to read hex colours, which
 * falls back to grey. The ring picks its colour from statusColor using the animated percentage,
 * and MedVisual chooses between the two visuals by the medicine's form.
 */
package com.galvavex.eczadolabi.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvavex.eczadolabi.data.Form
import com.galvavex.eczadolabi.data.Medicine
import kotlin.math.min
import kotlin.math.sin

/**
 * Blends toward black by amt, so the default 0.26 keeps 74% of the colour; it is a DrawScope
 * extension so the draw lambdas below can call it.
 */
private fun DrawScope.darker(c: Color, amt: Float = 0.26f): Color = lerp(c, Color.Black, amt)

fun colorOf(hex: String): Color =
    try {
        // parseColor throws on strings it cannot read, and any exception yields mid-grey, so a bad
        // hex value draws grey instead of failing.
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        Color(0xFF888888)
    }

fun pctOf(have: Double, full: Double): Float =
    if (full <= 0) 0f else (have / full * 100.0).toFloat().coerceIn(0f, 100f)

/** ≤%20 kritik, ≤%40 dikkat, değilse iyi. */
fun statusColor(p: Palette, pct: Float): Color = when {
    // Both bounds are inclusive, so exactly 20 is critical and exactly 40 is a warning.
    pct <= 20f -> p.crit
    pct <= 40f -> p.warn
    else -> p.good
}

// İlaç logosu – marka rozeti (harf markası + renk)

@Composable
fun LogoTile(med: Medicine, diameter: Int = 34) {
    val base = colorOf(med.brandBg)
    val top = lerp(base, Color.White, 0.22f)
    Box(
        modifier = Modifier
            .size(diameter.dp)
            .clip(RoundedCornerShape((diameter / 3).dp))
            .background(Brush.linearGradient(listOf(top, base))),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = med.brandMark,
            color = Color.White,
            fontSize = (diameter * 0.40).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// İlaç dolgu oranı halkasının içine çizilen tablet/kapsül

fun DrawScope.drawPill(med: Medicine) {
    val c1 = colorOf(med.lookC1)
    val c2 = colorOf(med.lookC2)
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f

    // Any lookType other than "capsule" or "oval" falls through to a round tablet.
    when (med.lookType) {
        "capsule" -> {
            // Coordinates inside are laid out unrotated around the centre, and the transform tilts
            // the whole capsule.
            withTransform({ rotate(-35f, center) }) {
                val capW = w * 0.62f
                val capH = h * 0.26f
                val left = cx - capW / 2f
                val top = cy - capH / 2f
                val r = capH / 2f
                // Each half is half the capsule wide with full corner radius, so the inner ends
                // are rounded too. The darker outline drawn next spans the whole length and hides
                // that seam.
                drawRoundRect(c1, Offset(left, top), Size(capW / 2f, capH), CornerRadius(r))
                drawRoundRect(c2, Offset(left + capW / 2f, top), Size(capW / 2f, capH), CornerRadius(r))
                drawRoundRect(
                    darker(c1), Offset(left, top), Size(capW, capH), CornerRadius(r),
                    style = Stroke(w * 0.03f),
                )
            }
        }
        "oval" -> {
            withTransform({ rotate(-28f, center) }) {
                val tW = w * 0.80f
                val tH = h * 0.30f
                val tLeft = cx - tW / 2f
                val tTop = cy - tH / 2f
                val r = tH / 2f
                drawRoundRect(c1, Offset(tLeft, tTop), Size(tW, tH), CornerRadius(r))
                drawRoundRect(
                    darker(c1), Offset(tLeft, tTop), Size(tW, tH), CornerRadius(r),
                    style = Stroke(w * 0.035f),
                )
                // In the rotated frame the score line is vertical, inset 12% from the tablet's top
                // and bottom.
                drawLine(
                    darker(c1, 0.35f),
                    Offset(cx, tTop + tH * 0.12f), Offset(cx, tTop + tH * 0.88f),
                    strokeWidth = w * 0.02f,
                )
            }
        }
        else -> {
            // Using 30% of the smaller side keeps the circle inside a non-square canvas, and the
            // score line reaches 88% of the radius each way.
            val r = min(w, h) * 0.30f
            drawCircle(c1, r, Offset(cx, cy))
            drawCircle(darker(c1), r, Offset(cx, cy), style = Stroke(w * 0.035f))
            drawLine(darker(c1, 0.35f), Offset(cx, cy - r * 0.88f), Offset(cx, cy + r * 0.88f), strokeWidth = w * 0.02f)
        }
    }
}

// Katı ilaç görseli: ilerleme halkası + merkezde tablet/kapsül

@Composable
fun RingWithPill(med: Medicine, palette: Palette, diameter: Int = 82) {
    val pct = pctOf(med.have, med.full)
    // The value tweens from its previous value over 900 ms. The colour reads the animated value,
    // so it changes as the arc crosses 40 and 20.
    val animated by animateFloatAsState(pct, animationSpec = tween(900), label = "ring")
    val ringColor = statusColor(palette, animated)
    val track = palette.fg.copy(alpha = 0.10f)

    Box(Modifier.size(diameter.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(diameter.dp)) {
            // The stroke is 10% of the smaller side, and the arc is inset by half of it so the
            // stroke stays inside the canvas; at 82 dp that is an 8.2 dp stroke inset 4.1 dp.
            val stroke = size.minDimension * 0.10f
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            drawArc(track, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            // The arc starts at -90°, which is twelve o'clock, and sweeps clockwise; 50% gives a
            // 180° arc.
            drawArc(
                ringColor, -90f, animated * 360f / 100f, false,
                Offset(inset, inset), arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // The pill canvas is 52% of the ring's size and is centred by the Box, so it sits inside
        // the track.
        Canvas(Modifier.size((diameter * 0.52).dp)) { drawPill(med) }
    }
}

// Şurup görseli: şişe şeklinde doluluk oranı

@Composable
fun SyrupBottle(med: Medicine, palette: Palette, bottleWidth: Int = 48, bottleHeight: Int = 86) {
    val pct = pctOf(med.have, med.full)
    val animated by animateFloatAsState(pct, animationSpec = tween(900), label = "bottle")
    val transition = rememberInfiniteTransition(label = "wave")
    // The phase runs linearly from 0 to 2π every 2.6 s and restarts; because sine repeats at 2π,
    // the wave does not jump.
    val phase by transition.animateFloat(
        0f, (2 * Math.PI).toFloat(),
        infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "phase",
    )

    val liquid = colorOf(med.liquidHex)
    val liquidTop = lerp(liquid, Color.White, 0.22f)
    val brandBg = colorOf(med.brandBg)
    val glassStroke = palette.fg.copy(alpha = 0.18f)

    Box(Modifier.size(width = bottleWidth.dp, height = bottleHeight.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(width = bottleWidth.dp, height = bottleHeight.dp)) {
            val w = size.width
            val h = size.height
            // The neck takes the top 16% of the height, so the default of 86 gives about 13.8 for
            // the neck and 72.2 for the body.
            val neckH = h * 0.16f
            val bodyTop = neckH
            val bodyH = h - neckH

            // Boyun
            drawRoundRect(
                liquid.copy(alpha = 0.25f),
                Offset(w * 0.37f, 0f), Size(w * 0.26f, neckH), CornerRadius(3f),
            )
            // Şişe gövdesi (cam)
            drawRoundRect(
                liquid.copy(alpha = 0.10f),
                Offset(0f, bodyTop), Size(w, bodyH), CornerRadius(w * 0.18f),
            )

            // Sıvı dolgusu – gövde içinde, alttan
            val fillH = bodyH * animated / 100f
            // The fill rises from the bottom of the body. At 50%, fillH is about 36.1, so levelY
            // is about 49.9; the clamp keeps the level inside the body.
            val levelY = (h - fillH).coerceIn(bodyTop, h)
            // The clip stops wave crests from drawing above the body into the neck.
            clipRect(0f, bodyTop, w, h) {
                // Fills under one pixel are skipped entirely.
                if (fillH > 1f) {
                    // Near empty or full the amplitude is zero, so the surface is drawn flat.
                    val amp = if (animated in 3f..97f) w * 0.05f else 0f
                    val path = Path().apply {
                        moveTo(0f, levelY)
                        // The 17 points across the width are each offset by 0.8 rad, and advancing
                        // the phase makes the wave travel.
                        val steps = 16
                        for (i in 0..steps) {
                            val x = w * i / steps
                            val y = levelY + sin(phase + i * 0.8f) * amp
                            lineTo(x, y)
                        }
                        // The path drops to the bottom corners and closes, so the whole area under
                        // the wave is filled.
                        lineTo(w, h); lineTo(0f, h); close()
                    }
                    drawPath(path, Brush.verticalGradient(listOf(liquidTop, liquid)))
                }
            }
            // Etiket (şişe üzerinde, dolgudan bağımsız)
            clipRect(0f, bodyTop, w, h) {
                // The label is drawn after the liquid so it covers it; a brand-coloured strip 4%
                // high tops the white panel.
                val labTop = h * 0.40f
                drawRect(Color.White.copy(alpha = 0.92f), Offset(w * 0.06f, labTop), Size(w * 0.88f, h * 0.30f))
                drawRect(brandBg, Offset(w * 0.06f, labTop), Size(w * 0.88f, h * 0.04f))
            }
            // Cam çerçevesi
            drawRoundRect(
                glassStroke, Offset(0f, bodyTop), Size(w, bodyH), CornerRadius(w * 0.18f),
                style = Stroke(w * 0.035f),
            )
        }
    }
}

// Katı/şurup seçici

@Composable
fun MedVisual(med: Medicine, palette: Palette) {
    // Only SYRUP gets the bottle, and every other form gets the ring.
    if (med.form == Form.SYRUP) SyrupBottle(med, palette) else RingWithPill(med, palette)
}
