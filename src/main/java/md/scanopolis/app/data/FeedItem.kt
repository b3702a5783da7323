/*
 * Immutable record of one feed entry; at, actorTeam and victim are nullable, so readers must
 * handle them missing.
 */
package md.scanopolis.app.data

import java.time.Instant

data class FeedItem(
    val id: Long,
    val at: Instant?,
    val kind: String,
    val actor: String,
    val actorTeam: String?,
    val victim: String?,
    val buildingId: Long,
    val title: String,
    val lat: Double,
    val lon: Double,
    val value: Long,
    val isMine: Boolean,
    val hitsMe: Boolean,
)
