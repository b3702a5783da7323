package md.scanopolis.app.data

import md.scanopolis.app.ui.setTitle

/** Progress of one set. [nextNeed] and [nextMultiplier] may be null. */
data class SetRow(
    val key: String,
    val kind: String,
    val title: String,
    val owned: Int,
    val total: Int,
    val multiplier: Float,
    val nextNeed: Int?,
    val nextMultiplier: Float?,
    val complete: Boolean,
) {
    /** The set's name in the current language where a known one exists. */
    val label: String get() = setTitle(key, title)
    /** The rent multiplier, shown after "×". */
    val rentMult: Float get() = multiplier
}
