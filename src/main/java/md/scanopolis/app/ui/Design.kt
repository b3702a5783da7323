package md.scanopolis.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import md.scanopolis.app.R

/* ── Typography ─────────────────────────────────────────────────────────────────
   Onest. The bundled font is a variable file, so each weight is picked AND given
   an explicit font-weight variation setting.        */
private const val NNBSP = '\u202F' // narrow no-break space — digit groups read as a block

val Onest = FontFamily(
    onest(400), onest(500), onest(600), onest(700),
)

/**
 * Weight picks the slot in the family, while the variation setting drives the variable file's
 * axis, so the drawn weight matches the requested one.
 */
private fun onest(w: Int) = Font(
    resId = R.font.onest,
    weight = FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)

/* Rounded shapes for sheets and capsules. */
val SheetShape = RoundedCornerShape(30.dp)
/**
 * Fifty percent corners keep the ends fully round at any height.
 */
val Capsule = RoundedCornerShape(50)

/* ── Primitives ────────────────────────────────────────────────────────────────*/

/* The app-wide text primitive. Basic text substitutes nothing, so the font and the
   tuned letter-spacing of `style` are used verbatim. Overflowing text ends with an
   ellipsis. */
@Composable
fun T(
    text: String,
    style: TextStyle = Type.body,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Unspecified keeps the style's own colour; a copy is made only when a colour is given.
    BasicText(
        text = text,
        modifier = modifier,
        style = if (color == Color.Unspecified) style else style.copy(color = color),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/* A quiet scale-down while pressed — no ripple, no tint, still answers the
   finger. */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // Remembered so the same source survives recomposition and the pressed state is not lost.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A disabled element never shrinks; damping below 1 lets the release overshoot slightly.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.955f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 700f),
        label = "press",
    )
    // The one interaction source feeds both the pressed state and the click, so the scale follows
    // this element's own presses; a null indication drops the ripple.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
}

/* A lifted face: opaque surface + hierarchy stroke. */
fun Modifier.lifted(shape: Shape, elevation: Dp = 18.dp): Modifier = this
    .background(Tone.stone, shape)
    .border(1.dp, Tone.line, shape)

/* A full-width action button; the fill washes out when disabled. */
@Composable
fun Action(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fill: Color = Tone.lime,
    content: Color = Tone.ground,
    onClick: () -> Unit,
) {
    // Clip comes before the background so the fill follows the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .pressable(enabled, onClick)
            .clip(RoundedCornerShape(20.dp))
            .background(if (enabled) fill else Tone.wash),
        contentAlignment = Alignment.Center,
    ) {
        T(text, Type.body.copy(fontSize = 17.sp, fontWeight = FontWeight(600)),
            color = if (enabled) content else Tone.ink3)
    }
}

/* A small colour dot. */
@Composable
fun Dot(color: Color, size: Dp = 10.dp, modifier: Modifier = Modifier) {
    Box(modifier.size(size).background(color, CircleShape))
}

/* A round glyph button — same lifted treatment, so icon buttons match the panels. */
@Composable
fun RoundGlyph(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Lifted after pressable, so the face and stroke shrink with the press.
    Box(
        modifier = modifier
            .size(48.dp)
            .pressable(onClick = onClick)
            .lifted(CircleShape, elevation = 10.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/* ── Formatting ────────────────────────────────────────────────────────────────
   Money is an integer with no currency glyph, digits grouped by a narrow
   no-break space.    */

fun parseColor(hex: String?, fallback: Color = Tone.ink3): Color = try {
    // Null, or any string the platform parser rejects, yields the fallback instead of throwing.
    if (hex == null) fallback else Color(android.graphics.Color.parseColor(hex))
} catch (_: Exception) { fallback }

/**
 * Grouping uses US commas and then swaps them, so the output never depends on the device locale;
 * 1234567 becomes "1 234 567" with narrow no-break spaces, and negatives keep their minus sign.
 */
fun money(v: Long): String = String.format(Locale.US, "%,d", v).replace(',', NNBSP)
fun money(v: Int): String = money(v.toLong())

/** A share on the 0..100 scale with one decimal: 12.5 reads "12.5%". */
fun percent(v: Double): String = String.format(Locale.US, "%.1f%%", v)

/**
 * A duration in its two largest units, never negative: "2d 5h", "3h 20m", "12m"; under a minute
 * reads "0m".
 */
fun span(ms: Long): String {
    val m = ms.coerceAtLeast(0) / 60_000
    val (d, h, min) = Triple(tr("d", "z", "д"), tr("h", "h", "ч"), tr("m", "m", "мин"))
    return when {
        m >= 24 * 60 -> "${m / (24 * 60)}$d ${m / 60 % 24}$h"
        m >= 60 -> "${m / 60}$h ${m % 60}$min"
        else -> "$m$min"
    }
}
/**
 * Checked from the largest threshold down; below 100 000 the full grouped figure is shown.
 */
fun moneyShort(v: Long): String = when {
    // For example, 1 234 567 890 reads "1.23B".
    v >= 1_000_000_000L -> String.format(Locale.US, "%.2fB", v / 1_000_000_000.0)
    // For example, 1 234 567 reads "1.23M".
    v >= 1_000_000L -> String.format(Locale.US, "%.2fM", v / 1_000_000.0)
    // Whole thousands only, so 150 400 reads "150K".
    v >= 100_000L -> String.format(Locale.US, "%.0fK", v / 1_000.0)
    else -> money(v)
}

/* Utility layout pieces built from the tokens. */

/* A value with its label above it. The label is quiet; the value is the unit. */
@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, valueColor: Color = Tone.ink) =
    Column(modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        T(label, Type.label)
        T(value, Type.figure, Modifier.padding(top = 2.dp), color = valueColor)
    }

/* A full-width row that spreads its children apart, centred vertically. */
@Composable
fun SpreadRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically, content = content)

/* A track + fill meter. */
@Composable
fun Meter(fraction: Float, color: Color, modifier: Modifier = Modifier, track: Color = Tone.wash) {
    // Clipping the outer box keeps the fill's ends rounded inside the track.
    Box(modifier.height(4.dp).clip(Capsule).background(track)) {
        // Clamped so a value like 1.4 fills the track and a negative one shows nothing.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).background(color, Capsule))
    }
}

/* Consumes clicks with no action and no ripple. */
fun Modifier.solid(): Modifier = composed {
    val s = remember { MutableInteractionSource() }
    // A do-nothing handler still takes the tap, so it does not reach what lies underneath.
    clickable(interactionSource = s, indication = null, onClick = {})
}
