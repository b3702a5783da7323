package md.scanopolis.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** The app's colours. */
internal object Tone {
    val ground = Color(0xFF07090C)
    val stone = Color(0xFF12151A)
    val ink = Color(0xFFF4F5F7)
    val ink2 = Color(0xFF9BA1AB)
    val ink3 = Color(0xFF5A606A)
    val line = Color(0x24FFFFFF)          // near-white at low alpha
    val wash = Color(0x14FFFFFF)          // near-white at lower alpha
    /**
     * lime is also the starting value of mine, so it shows until something sets a team colour.
     */
    val lime = Color(0xFFD4FF3A)
    val alert = Color(0xFFFF5A5F)

    /** My team's colour, held as Compose state. */
    var mine: Color by mutableStateOf(lime)
}
