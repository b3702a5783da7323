/*
 * Keeps two prebuilt composable lambdas that draw the locate glyph on a 20 dp canvas and the back
 * glyph on a 16 dp canvas.
 */
package md.scanopolis.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val locateButtonContent: @Composable () -> Unit = {
    Canvas(Modifier.size(20.dp)) { locateGlyph() }
}

internal val sheetBackButtonContent: @Composable () -> Unit = {
    Canvas(Modifier.size(16.dp)) { backGlyph() }
}
