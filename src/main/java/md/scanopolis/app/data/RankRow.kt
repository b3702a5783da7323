/*
 * Immutable row of one ranking entry; isMe is stored as given rather than computed.
 */
package md.scanopolis.app.data

data class RankRow(
    val rank: Int, val id: Long, val handle: String, val color: String,
    val netWorth: Long, val propertyCount: Int, val isMe: Boolean,
)
