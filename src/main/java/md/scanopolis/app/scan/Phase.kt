/*
 * The states of a scan; Done carries the result and optional model bytes.
 */
package md.scanopolis.app.scan

import md.scanopolis.app.data.ScanResult

sealed interface Phase {
    data object Scanning : Phase

    data class Done(val result: ScanResult, val model: ByteArray?) : Phase

    data object Sending : Phase

    data class Failed(val message: String) : Phase
}
