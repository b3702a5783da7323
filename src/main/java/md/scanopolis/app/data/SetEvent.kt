/*
 * Immutable title and message pair; ScanResult carries a list of these.
 */
package md.scanopolis.app.data

data class SetEvent(val title: String, val message: String)
