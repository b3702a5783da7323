package md.scanopolis.app.scan

import java.io.File

/** The zip file built from the scan by [ScanEngine.bundle]. */
suspend fun ScanEngine.zipBundle(): File = bundle()
