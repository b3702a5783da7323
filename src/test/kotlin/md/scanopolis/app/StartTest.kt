/*
 * Checks that the first launch shows the Russian name step, that picking EN switches it to
 * English, and that a second launch after closing the first stays in English.
 */
package md.scanopolis.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun startsOnTheNameStepAndKeepsTheChosenLanguage() {
        Harness.fresh()
        val first = Harness.launch()
        compose.onNodeWithText("Ваше имя в игре").assertExists()
        compose.onNodeWithText("EN").performClick()
        compose.onNodeWithText("Name on the deeds").assertExists()
        // Closed before the relaunch, so only one activity is up.
        first.close()

        Harness.launch().use { compose.onNodeWithText("Name on the deeds").assertExists() }
    }
}
