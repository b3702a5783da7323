/*
 * Checks the Estate and City panels against the seeded game server: the holdings and rent
 * collection, the sector war, the feed and the leaderboard, and the failure state while offline.
 * scrollTo() and assertRun() both work on the node with a scroll-to-index action, the open panel's
 * list. scrollTo() scrolls it until a row appears, retrying while the panel still loads.
 * assertRun() reads the list's texts in order and checks that a given run of them is there.
 */
package md.scanopolis.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import gameserver.GameServer
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import md.scanopolis.app.ui.money
import md.scanopolis.app.ui.moneyShort
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PanelsTest {
    @get:Rule val compose = appComposeRule()

    /** Scrolls the open panel to the row with this text, waiting for it to load. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the list or the row isn't there yet, and runCatching
        // turns that into a retry until the 10 s wait runs out; true selects the unmerged tree.
        runCatching { compose.onNode(hasScrollToIndexAction(), true).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Asserts the open panel shows these texts one after another. */
    private fun assertRun(vararg texts: String) {
        val shown = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        // indexOfSubList needs the texts adjacent and in this order, such as a label followed by
        // its value; the failure message prints everything shown.
        assertTrue("$shown", Collections.indexOfSubList(shown, texts.toList()) >= 0)
    }

    @Test
    fun estateShowsTheHoldingsCollectsRentAndOpensABuilding() {
        val api = Harness.session()
        // Claim four buildings and keep their titles for the scroll checks below.
        val titles = listOf(101L, 102, 103, 109).map {
            api.scan(it).building.title
        }
        // Two server hours let rent accrue so there is some to collect.
        GameServer.shared().advance(Duration.ofHours(2))
        // A snapshot taken before launch: it gives the lower bound for the rent offered and the
        // base for the cash gained.
        val me = runBlocking { api.me() }
        Harness.launch().use {
            compose.waitForText("Ana")
            compose.onNodeWithText("Ana").performClick()
            compose.waitForText("Collect  +", substring = true)
            compose.waitForText("×1.25")

            assertRun("Net worth", money(me.netWorth), "Cash", moneyShort(me.cash), "Rent per hour", money(me.rentPerHour), "Buildings", "4")
            assertRun("Churches", "×1.25")
            // Rent accrues by the second, so what the panel offers lies between the two readings.
            val collect = compose.onNodeWithText("Collect  +", substring = true)
            // Keeps only the digits of the button's text to get the amount offered.
            val offered = collect.fetchSemanticsNode().config[SemanticsProperties.Text][0].text.filter(Char::isDigit).toLong()
            assertTrue("$offered", offered in me.uncollectedRent..runBlocking { api.me() }.uncollectedRent)
            collect.performClick()
            compose.waitForText("Rent collected  +", substring = true)
            // The collected amount shown must equal the rise in cash on the server.
            compose.onNodeWithText("Rent collected  +" + money(runBlocking { api.me() }.cash - me.cash)).assertExists()
            compose.onNodeWithText("Collect  +", substring = true).assertDoesNotExist()

            for (t in titles) scrollTo(t)
            scrollTo("LANGUAGE")
            compose.onNodeWithText("RO").assertExists()

            // A row in the holdings opens that building's panel in place of the estate.
            compose.onNodeWithText("Hotel Codru").performClick()
            compose.waitForText("Hotel  ·  8 floors")
            compose.onNodeWithText("Net worth").assertDoesNotExist()
        }
    }

    @Test
    fun cityShowsTheWarTheFeedAndTheLeaderboardAndOpensAFeedBuilding() {
        Harness.session()
        Harness.launch().use {
            compose.waitForText("43.8%")
            compose.onNodeWithText("City").performClick()
            compose.waitForText("43.8% built")

            assertRun("Chișinău is", "43.8% built", "7 of 16 buildings scanned by 4 players", "SECTOR WAR  ·  SEASON 3", "ends in 9d 23h")
            // Seeded claims: Irina built three, Vlad built two and took one from Irina, Mihai built one.
            assertRun("Centru", "3", "Botanica", "8", "Rîșcani", "9")
            scrollTo("First scan of a building: 3 points. Taking one from another sector: 2. Any other claim: 1.")
            scrollTo("Vlad took Bulevardul Ștefan cel Mare și Sfânt 73 from Irina")
            scrollTo("Ana")
            // The leaderboard's order and each player's count, with Ana last at 0.
            assertRun("LEADERBOARD", "Irina", "2", "Vlad", "3", "Mihai", "1", "Ana", "0")

            scrollTo("Vlad built Teatrul Național Mihai Eminescu")
            compose.onNodeWithText("Vlad built Teatrul Național Mihai Eminescu").performClick()
            compose.waitForText("Vlad  ·  Botanica")
            compose.onNodeWithText("Teatrul Național Mihai Eminescu").assertExists()
        }
    }

    @Test
    fun estateShowsTheFailureAndWhatItHasWhenTheCityIsOffline() {
        Harness.session()
        val server = GameServer.shared()
        // Keep the port so the server comes back where the app's URL points. The finally restarts
        // it even when an assertion fails, so later tests still reach it.
        val port = server.port()
        server.stop()
        try {
            Harness.launch().use {
                // With the server down the estate chip shows …, and it still opens the panel.
                compose.onNodeWithText("…").performClick()
                compose.waitForText("Can't reach the city right now.")
                compose.waitForText("Nothing yet.")
                // Unknown values show as dashes.
                assertRun("Net worth", "—", "Cash", "—")
            }
        } finally {
            server.start(port)
        }
    }
}
