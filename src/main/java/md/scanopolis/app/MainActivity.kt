/*
 * Hosts the app's single activity and its root composable, which shows onboarding or the home
 * screen depending on whether the model has a session. A scan request chosen on Home is kept in
 * local state and, while set, lays the scan screen over Home until its close callback clears it. A
 * notice pill is drawn last so it sits above either screen; it reads the model's notice, shows it
 * for a fixed time, then clears it on the model.
 */
package md.scanopolis.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import md.scanopolis.app.scan.ScanScreen
import md.scanopolis.app.ui.Home
import md.scanopolis.app.ui.Onboarding
import md.scanopolis.app.ui.ScanRequest
import md.scanopolis.app.ui.Tone
import md.scanopolis.app.ui.Type
import md.scanopolis.app.ui.T
import md.scanopolis.app.ui.Capsule

/** The one activity: it holds the app's model across configuration changes and shows the game. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same instance survives activity recreation and is the
     * one passed down to every screen.
     */
    private val model: AppModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Scanopolis(model) }
    }
}

@Composable
fun Scanopolis(model: AppModel) {
    var scan by remember { mutableStateOf<ScanRequest?>(null) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Tone.ground),
    ) {
        if (!model.hasSession) {
            Onboarding(model)
        } else {
            Home(model = model, onScan = { r -> scan = r })
            // Drawn after Home in the same Box, so the scan screen covers it; the trailing lambda
            // sets scan back to null, which removes the scan screen and leaves Home showing.
            scan?.let { request -> ScanScreen(model, request) { scan = null } }
        }
        Notice(model)
    }
}

/** The quiet pill that rides in under the status bar. No icon, no drama. */
@Composable
private fun Notice(model: AppModel) {
    val text = model.notice
    // Hold the last message so it can leave gracefully instead of vanishing mid-slide.
    val last = remember { mutableStateOf("") }
    if (text != null) last.value = text

    // Keyed on text, so a different message cancels the pending wait and starts a fresh 2800 ms
    // timer, while a change to null ends the effect without any delay.
    LaunchedEffect(text) {
        if (text != null) {
            delay(2800)
            model.notice = null
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 72.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(
            visible = text != null,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            // Shows last.value rather than text, so during the exit animation, when text is
            // already null, the pill still holds the departing message.
            T(
                last.value,
                Type.label.copy(fontWeight = FontWeight(600)),
                Modifier
                    .padding(horizontal = 24.dp)
                    .background(Tone.ink, Capsule)
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                color = Tone.stone,
            )
        }
    }
}
