/*
 * Defines the app's text styles as copies of one private base, so each inherits the ink colour,
 * Onest and its font features unless it overrides them; sizes step down from hero to micro.
 */
package md.scanopolis.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Text styles, all built on one base in Onest. */
internal object Type {
    /**
     * Editing this base restyles every style below at once.
     */
    private val base = TextStyle(
        color = Tone.ink,
        fontFamily = Onest,
        // Tabular figures and stylistic set 1.
        fontFeatureSettings = "tnum, ss01",
    )

    /**
     * Letter spacing in em scales with size: -0.045em at 56sp is about -2.5sp.
     */
    val hero = base.copy(fontSize = 56.sp, fontWeight = FontWeight(600), lineHeight = 56.sp, letterSpacing = (-0.045).em)
    val display = base.copy(fontSize = 38.sp, fontWeight = FontWeight(600), lineHeight = 40.sp, letterSpacing = (-0.04).em)
    val title = base.copy(fontSize = 26.sp, fontWeight = FontWeight(600), lineHeight = 30.sp, letterSpacing = (-0.03).em)
    val figure = base.copy(fontSize = 22.sp, fontWeight = FontWeight(600), lineHeight = 26.sp, letterSpacing = (-0.02).em)
    val body = base.copy(fontSize = 16.sp, fontWeight = FontWeight(500), lineHeight = 22.sp, letterSpacing = (-0.01).em)
    /**
     * Label and micro replace the base colour with the dimmer ink2.
     */
    val label = base.copy(fontSize = 13.sp, fontWeight = FontWeight(500), color = Tone.ink2, lineHeight = 16.sp)
    /**
     * Micro alone uses positive tracking, 0.08em at 11sp being about 0.9sp.
     */
    val micro = base.copy(fontSize = 11.sp, fontWeight = FontWeight(600), letterSpacing = 0.08.em, color = Tone.ink2, lineHeight = 14.sp)
}
