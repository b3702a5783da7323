package md.scanopolis.app.ui

import androidx.compose.ui.graphics.Color

/** A team: key, colour, and name and motto in three languages. */
internal class Team(
    val key: String,
    val color: Color,
    private val names: List<String>,
    private val lines: List<String>,
) {
    /** Name in the active language (see `tr`). */
    val name: String get() = tr(names[0], names[1], names[2])

    /** One-line motto. */
    val line: String get() = tr(lines[0], lines[1], lines[2])
}
