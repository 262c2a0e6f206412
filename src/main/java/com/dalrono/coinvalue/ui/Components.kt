/*
 * Shared Compose building blocks for the app's screens: a top bar, a disclaimer card, a USD range
 * formatter, a downsampled photo thumbnail, section and label text, and a canvas illustration for
 * coin error kinds. ErrorIllustration picks a drawing by matching the kind string and builds most
 * pictures from drawCoin, which paints a gold disc and then calls drawCoinFace for the emblem.
 * clipCircle limits a drawing block to a disc, so shapes that spill past the rim are cut off at
 * the coin edge. All illustration sizes are fractions of one radius, so each drawing scales with
 * the canvas.
 */
package com.dalrono.coinvalue.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalrono.coinvalue.data.formatUsd

// ── Small shared UI bits ───────────────────────────────────────────────────

/** Top app bar with an optional back button and subtitle. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBar(title: String, onBack: (() -> Unit)? = null, subtitle: String? = null) {
    // The title slot shows one line when subtitle is null and a two-line column otherwise, and the
    // back icon appears only when onBack is given.
    TopAppBar(
        title = {
            if (subtitle == null) {
                // No maxLines here, so a lone title may wrap; with a subtitle, both lines are
                // capped at one line each.
                Text(title, fontWeight = FontWeight.SemiBold)
            } else {
                Column {
                    Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Subtitle is a muted label.
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) {
                // The auto-mirrored arrow flips to point right in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

@Composable
fun DisclaimerCard(text: String, modifier: Modifier = Modifier) {
    // Info note on a dark brown card with light text.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF3A2F1A)),
    ) {
        // Top alignment keeps the icon beside the first line when the disclaimer text wraps onto
        // several lines.
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // A null description marks the icon as decorative, since the text beside it carries
            // the meaning.
            Icon(Icons.Filled.Info, contentDescription = null, tint = GoldLight)
            Spacer(Modifier.width(8.dp))
            Text(text, color = Color(0xFFEADBB8), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Format a low–high USD range, collapsing to a single figure when flat. */
fun rangeText(low: Double, high: Double): String =
    if (low == high) formatUsd(low) else "${formatUsd(low)} – ${formatUsd(high)}"

/** Photo thumbnail (88dp by default), decoded at a quarter of the file's resolution. */
@Composable
fun PhotoThumb(path: String, size: Dp = 88.dp) {
    // Keyed on path, so the file is decoded again only when the path changes, not on every
    // recomposition.
    val bmp = remember(path) {
        // A sample size of 4 divides each dimension by four, e.g. a 4000×3000 photo decodes to
        // 1000×750, using a sixteenth of the pixel memory.
        val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
        BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
    }
    // If decodeFile returns null, for example when the file is missing or unreadable, nothing is
    // drawn and no placeholder takes its place.
    if (bmp != null) Image(
        bitmap = bmp, contentDescription = "Coin photo",
        modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Canvas coin drawing for an error type, chosen by [kind]; unknown kinds draw a plain coin.
 */
@Composable
fun ErrorIllustration(kind: String, modifier: Modifier = Modifier.size(72.dp)) {
    Canvas(modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // The radius is 0.38 of the shorter side, e.g. 27.36dp on the default 72dp canvas. This
        // leaves room for the broadstrike's 1.18r disc, which is about 0.45 of the side and still
        // fits inside the half-width.
        val r = size.minDimension * 0.38f
        when (kind) {
            "struck_through" -> {
                drawCoin(c, r)
                // A translucent blob placed slightly left of and below centre, drawn over the
                // finished coin.
                drawCircle(Color(0xCC8A7A55), radius = r * 0.35f, center = Offset(c.x - r * 0.2f, c.y + r * 0.1f))
            }
            "off_center" -> {
                drawCircle(Color(0xFF8A7A55), radius = r, center = c)
                // A dull base disc stands for the blank, and a full coin shifted 0.55r right and
                // 0.35r up is clipped to it, so only the overlapping part of the design shows.
                clipCircle(c, r) { drawCoin(Offset(c.x + r * 0.55f, c.y - r * 0.35f), r) }
            }
            "missing_clad" -> {
                drawCircle(Copper, radius = r, center = c)
                // A copper disc with a darker brown emblem, in place of the gold coin.
                drawCoinFace(c, r, ink = Color(0xFF7A3F14))
            }
            "missing_edge" -> {
                // A flat 2r by 0.5r bar centred on c shows the coin edge-on, with a darker outline
                // stroke drawn over the same rectangle.
                drawRect(GoldLight, topLeft = Offset(c.x - r, c.y - r * 0.25f), size = Size(r * 2f, r * 0.5f))
                drawRect(Color(0xFF9C7F25), topLeft = Offset(c.x - r, c.y - r * 0.25f), size = Size(r * 2f, r * 0.5f),
                    style = Stroke(width = r * 0.06f))
            }
            "broadstrike" -> {
                // An outer disc at 1.18r, with the face at 1.05r, shows the metal spread past the
                // normal rim.
                drawCircle(GoldLight.copy(alpha = 0.85f), radius = r * 1.18f, center = c)
                drawCoinFace(c, r * 1.05f)
            }
            // Lamination: a flake peeling off the face.
            "lamination" -> {
                drawCoin(c, r)
                // A closed four-point shape right of and below centre, filled solid over the face.
                val spur = Path().apply {
                    moveTo(c.x - r * 0.20f, c.y + r * 0.10f)
                    lineTo(c.x + r * 0.40f, c.y - r * 0.05f)
                    lineTo(c.x + r * 0.55f, c.y + r * 0.35f)
                    lineTo(c.x + r * 0.10f, c.y + r * 0.55f)
                    close()
                }
                drawPath(spur, Color(0xFF7D6A3A))
            }
            "die_chip" -> {
                drawCoin(c, r)
                // Two pale dots of different sizes on opposite sides of centre, painted over the
                // emblem.
                drawCircle(Color(0xFFFFF4C2), radius = r * 0.10f, center = Offset(c.x + r * 0.15f, c.y - r * 0.10f))
                drawCircle(Color(0xFFFFF4C2), radius = r * 0.06f, center = Offset(c.x - r * 0.30f, c.y + r * 0.30f))
            }
            "cud" -> {
                drawCoin(c, r)
                // The blob's centre lies about 1.06r from c, beyond the rim, so clipping leaves
                // only a bite-shaped lump inside the coin edge.
                clipCircle(c, r) {
                    drawCircle(Color(0xFFA88A2A), radius = r * 0.42f, center = Offset(c.x + r * 0.8f, c.y + r * 0.7f))
                }
            }
            // Re-Punched Mint Mark: a faint second ring offset from the first.
            "rpm" -> {
                drawCoin(c, r)
                // Two equal rings; the translucent one sits 0.08r right of and 0.05r above the
                // opaque one.
                drawCircle(Color(0x885A430C), radius = r * 0.16f, center = Offset(c.x + r * 0.08f, c.y + r * 0.20f),
                    style = Stroke(width = r * 0.07f))
                drawCircle(Color(0xFF5A430C), radius = r * 0.16f, center = Offset(c.x, c.y + r * 0.25f),
                    style = Stroke(width = r * 0.07f))
            }
            "mule" -> {
                // A gold outer disc with a silver disc of 0.86r on top leaves a 0.14r gold band
                // showing as the rim.
                drawCircle(Gold, radius = r, center = c)
                drawCircle(Color(0xFFBFC3C7), radius = r * 0.86f, center = c)
                drawCoinFace(c, r * 0.86f, ink = Color(0xFF6E7378))
            }
            "blank" -> {
                // A plain disc with only an inner ring and no emblem.
                drawCircle(GoldLight, radius = r, center = c)
                drawCircle(Color(0xFF9C7F25), radius = r * 0.92f, center = c, style = Stroke(width = r * 0.08f))
            }
            "die_clash" -> {
                // The arc spans 200° to 340°, measured clockwise from three o'clock, so it crosses
                // the upper half of a 1.2r square centred on c.
                drawCoin(c, r)
                // A faint arc across the face.
                drawArc(Color(0x99FFF4C2), startAngle = 200f, sweepAngle = 140f, useCenter = false,
                    topLeft = Offset(c.x - r * 0.6f, c.y - r * 0.6f), size = Size(r * 1.2f, r * 1.2f),
                    style = Stroke(width = r * 0.05f))
            }
            "die_crack" -> {
                drawCoin(c, r)
                // An open zigzag from the left rim (-1.0r) to the right rim (+1.0r), drawn as a
                // stroke only, so it is never closed or filled.
                val crack = Path().apply {
                    moveTo(c.x - r * 1.00f, c.y - r * 0.10f)
                    lineTo(c.x - r * 0.40f, c.y + r * 0.10f)
                    lineTo(c.x + r * 0.00f, c.y - r * 0.15f)
                    lineTo(c.x + r * 0.50f, c.y + r * 0.20f)
                    lineTo(c.x + r * 1.00f, c.y + r * 0.00f)
                }
                drawPath(crack, Color(0xFFFFF4C2), style = Stroke(width = r * 0.07f))
            }
            // Brockage: a sunken mirror image of the face.
            "brockage" -> {
                drawCoin(c, r)
                // A darker disc at 0.75r, with a faint 0.70r face inside it, reads as a recessed
                // impression.
                drawCircle(Color(0xFF9C7F25), radius = r * 0.75f, center = c)
                drawCoinFace(c, r * 0.70f, ink = Color(0x665A430C))
            }
            "multiple" -> {
                // A slightly smaller coin shifted left, with a second semi-transparent face drawn
                // over it, shifted right and up.
                drawCoin(Offset(c.x - r * 0.20f, c.y), r * 0.92f)
                drawCoinFace(Offset(c.x + r * 0.25f, c.y - r * 0.10f), r * 0.85f, ink = Color(0xAA5A430C))
            }
            "clipped" -> {
                drawCoin(c, r)
                // An Ink disc centred about 1.25r away, at the upper right, overlaps the rim by
                // roughly 0.3r and paints a curved bite out of the coin.
                drawCircle(Ink, radius = r * 0.55f, center = Offset(c.x + r * 1.15f, c.y - r * 0.5f))
            }
            "wrong_planchet" -> {
                drawCircle(Color(0xFFBFC3C7), radius = r, center = c)
                // The stroke is centred on radius r, so half of its 0.10r width falls outside the
                // disc.
                drawCircle(Color(0xFF8E9399), radius = r, center = c, style = Stroke(width = r * 0.10f))
                drawCoinFace(c, r, ink = Color(0xFF6E7378))
            }
            "rotated" -> {
                drawCoin(c, r)
                // A vertical bar through the centre, rotated 35° about c, marks the turned
                // alignment.
                rotate(degrees = 35f, pivot = c) {
                    drawLine(Color(0xFF5A430C), Offset(c.x, c.y - r * 0.8f), Offset(c.x, c.y + r * 0.8f), strokeWidth = r * 0.10f)
                }
            }
            "die_cap" -> {
                // Two stacked ovals, a wide gold base with a narrower light top, form a cap shape
                // instead of a round coin.
                drawOval(Gold, topLeft = Offset(c.x - r, c.y - r * 0.5f), size = Size(r * 2f, r * 1.5f))
                drawOval(GoldLight, topLeft = Offset(c.x - r * 0.8f, c.y - r * 0.6f), size = Size(r * 1.6f, r * 0.9f))
            }
            "doubled" -> {
                drawCoin(c, r)
                // Two equal bars; the faint one is 0.05r right of and 0.07r above the solid one,
                // giving a doubled outline.
                drawRect(Color(0x885A430C), topLeft = Offset(c.x - r * 0.35f, c.y - r * 0.47f), size = Size(r * 0.7f, r * 0.18f))
                drawRect(Color(0xFF5A430C), topLeft = Offset(c.x - r * 0.40f, c.y - r * 0.40f), size = Size(r * 0.7f, r * 0.18f))
            }
            else -> drawCoin(c, r)   // generic coin for unknown kinds
        }
    }
}

/**
 * The default coin: a gold disc with the standard emblem in the default ink.
 */
private fun DrawScope.drawCoin(center: Offset, r: Float) {
    drawCircle(Gold, radius = r, center = center)
    drawCoinFace(center, r)
}

private fun DrawScope.drawCoinFace(center: Offset, r: Float, ink: Color = Color(0xFF5A430C)) {
    // Simple emblem: rim ring, a round bust, and a base block.
    drawCircle(ink, radius = r * 0.86f, center = center, style = Stroke(width = r * 0.06f))
    // The bust's alpha is scaled from the ink's own alpha, so translucent inks stay proportionally
    // fainter, e.g. an ink alpha of 0x66 (about 0.4) gives a bust alpha of about 0.24.
    drawCircle(ink.copy(alpha = ink.alpha * 0.6f), radius = r * 0.38f, center = Offset(center.x, center.y - r * 0.05f))
    // The base block spans 0.45r to 0.57r below centre and 0.7r across, sitting under the bust.
    drawRect(ink, topLeft = Offset(center.x - r * 0.35f, center.y + r * 0.45f), size = Size(r * 0.7f, r * 0.12f))
}

private fun DrawScope.clipCircle(center: Offset, r: Float, block: DrawScope.() -> Unit) {
    // Rect(center, r) is the square bounding the circle, so addOval gives an exact circular clip.
    val clip = Path().apply { addOval(Rect(center, r)) }
    clipPath(clip) { block() }
}

/** Section heading in the light gold accent. */
@Composable
fun SectionTitle(text: String) {
    // More space above than below ties each heading visually to the content that follows it.
    Text(text, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        color = GoldLight, style = MaterialTheme.typography.titleMedium)
}

/** A label in the primary color stacked above its plain body text. */
@Composable
fun LabeledText(label: String, body: String) {
    // Vertical padding separates stacked label/body pairs when several appear in a column.
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        Text(body, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A wrapping row of choice chips. */
@Composable
internal fun Choices(content: @Composable () -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
