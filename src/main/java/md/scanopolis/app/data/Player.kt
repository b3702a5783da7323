/*
 * Immutable snapshot of one player's stats; team is its only nullable field, and copy() yields
 * changed instances.
 */
package md.scanopolis.app.data

data class Player(
    val id: Long, val handle: String, val color: String,
    val cash: Long, val netWorth: Long, val propertyCount: Int,
    val rentPerHour: Long, val uncollectedRent: Long, val rank: Int,
    val team: String?, val unseenLosses: Int,
)
