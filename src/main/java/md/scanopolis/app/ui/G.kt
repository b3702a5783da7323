package md.scanopolis.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** The app's glyphs, drawn rather than loaded, so they follow the ink colour at any size. */
internal object G {
    /** The round back button's content. */
    @Composable
    fun Back() = backButtonContent()
}

/** A left chevron filling the canvas. */
internal fun DrawScope.backGlyph() {
    val (w, h) = size.width to size.height
    val p = Path().apply { moveTo(w * 0.62f, h * 0.14f); lineTo(w * 0.28f, h * 0.5f); lineTo(w * 0.62f, h * 0.86f) }
    drawPath(p, Tone.ink, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** A ring with a centre dot and four ticks: the "where am I" mark. */
internal fun DrawScope.locateGlyph() {
    val r = size.minDimension * 0.32f
    val stroke = 1.8.dp.toPx()
    drawCircle(Tone.ink, r, style = Stroke(stroke))
    drawCircle(Tone.ink, r * 0.32f)
    val c = center
    for ((dx, dy) in listOf(1f to 0f, -1f to 0f, 0f to 1f, 0f to -1f)) {
        drawLine(Tone.ink, Offset(c.x + dx * r, c.y + dy * r), Offset(c.x + dx * r * 1.5f, c.y + dy * r * 1.5f), stroke, StrokeCap.Round)
    }
}
