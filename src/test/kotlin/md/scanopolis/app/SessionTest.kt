/*
 * Covers the life of a session: onboarding registers a player and keeps the token and device id in
 * prefs, a stored token restores the session until the server is reset, and a notice shows as a
 * timed pill. fightForCentru() fills the name step, moves on and joins Centru. Because it replaces
 * the text, it can be called again after a refused name.
 */
package md.scanopolis.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import gameserver.GameServer
import kotlinx.coroutines.runBlocking
import md.scanopolis.app.Harness.model
import md.scanopolis.app.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Each scenario is closed (use) before the test ends: an activity left open with a focused name
// field keeps a later test's Compose from ever getting idle.
@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule val compose = appComposeRule()

    private fun fightForCentru(name: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Centru").performClick()
        compose.onNodeWithText("Fight for Centru").performClick()
    }

    @Test
    fun registersThroughOnboardingAndATakenNameReturnsToTheNameStep() {
        Harness.fresh()
        // Another device takes the name before the app starts.
        runBlocking { Api(BuildConfig.API_URL).register("other-device", "Dora", "botanica") }
        Harness.launch().use {
            compose.onNodeWithText("EN").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("A")
            // A one-letter name leaves Next disabled.
            compose.onNodeWithText("Next").assertIsNotEnabled()

            // A taken name sends the player back to the name step with an error.
            fightForCentru("Dora")
            compose.waitForText("That name already belongs to someone.")
            compose.onNodeWithText("Name on the deeds").assertExists()

            fightForCentru("Ana")
            compose.waitForText("City")
        }
        val prefs = Harness.prefs
        // Talks to the server as Ana, using the token the app stored.
        val api = Api(BuildConfig.API_URL).apply { token = prefs.getString("token", null) }
        runBlocking {
            assertEquals("Ana" to "centru", api.me().let { it.handle to it.team })
            // The stored device id is the one the server knows: it signs Ana in again.
            assertEquals("Ana", api.register(prefs.getString("device", null)!!, null, null).second.handle)
        }
    }

    @Test
    fun aStoredTokenRestoresTheSessionUntilTheServerForgetsIt() {
        Harness.session()
        Harness.launch().use {
            compose.waitForText("Ana")
            // The City chip shows the share built once the city has loaded.
            compose.waitForText("43.8%")
        }
        // The reset makes the stored token unknown; the next launch falls back to onboarding and
        // drops the token from prefs.
        GameServer.shared().reset()
        Harness.launch().use {
            compose.waitForText("Name on the deeds")
            assertFalse(Harness.prefs.contains("token"))
        }
    }

    @Test
    fun aNoticeShowsAsThePillAndLeavesAfterItsTime() {
        Harness.fresh()
        Harness.launch().use {
            val model = it.model()
            // The test drives the clock itself: the pill is still up at 2.7 s and gone by 4.2 s.
            compose.mainClock.autoAdvance = false
            model.notice = "Rent collected"
            compose.mainClock.advanceTimeBy(2_700)
            compose.onNodeWithText("Rent collected").assertExists()
            compose.mainClock.advanceTimeBy(1_500)
            compose.onNodeWithText("Rent collected").assertDoesNotExist()
        }
    }
}
