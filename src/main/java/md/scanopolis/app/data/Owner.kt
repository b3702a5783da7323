/*
 * Plain value holder; data-class equality compares id, handle and color together.
 */
package md.scanopolis.app.data

data class Owner(val id: Long, val handle: String, val color: String)
