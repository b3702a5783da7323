package md.scanopolis.app.data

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
)
