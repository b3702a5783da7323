/*
 * Walks a scan from a building's panel to the claim. scanCathedral() selects building 101, opens
 * the scan screen and finds its single GLSurfaceView, whose tag holds the ScanEngine. The test
 * then plays the GL callbacks by hand on the main thread: it creates and sizes the surface first,
 * then draws frames, so the engine's stats grow frame by frame. start() seeds a session, sets a
 * fix near the Cathedral and grants the camera permission, and each test closes its scenario
 * through use.
 */
package md.scanopolis.app

import android.Manifest
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import gameserver.GameServer
import md.scanopolis.app.Harness.model
import md.scanopolis.app.scan.ModelRenderer
import md.scanopolis.app.scan.ScanEngine
import md.scanopolis.app.scan.ScanTarget
import md.scanopolis.app.ui.money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Collects every GLSurfaceView and descends into every group, whatever its type.
     */
    private fun ActivityScenario<MainActivity>.glViews(): List<GLSurfaceView> {
        val out = mutableListOf<GLSurfaceView>()
        fun walk(v: View) {
            if (v is GLSurfaceView) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        onActivity { walk(it.window.decorView) }
        return out
    }

    /** Opens the scan of the Cathedral, 25 m away, and returns its engine with the GL surface up. */
    private fun scanCathedral(scenario: ActivityScenario<MainActivity>): ScanEngine {
        scenario.model().select(101)
        compose.waitForText("Scan")
        compose.onNodeWithText("Scan").performClick()
        compose.waitForText("Send scan")
        val view = scenario.glViews().single()
        val engine = view.tag as ScanEngine
        // The surface is created before it is sized, the order GLSurfaceView itself keeps.
        compose.runOnIdle { engine.onSurfaceCreated(null, null); engine.onSurfaceChanged(null, view.width, view.height) }
        return engine
    }

    private fun frames(engine: ScanEngine, n: Int) {
        compose.runOnIdle { repeat(n) { engine.onDrawFrame(null) } }
    }

    /** Home stays composed under the scan screen, so a return shows as the screen's text gone. */
    private fun waitGone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun start(): ActivityScenario<MainActivity> {
        Harness.session()
        Harness.fix(47.0228, 28.8353)
        shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA)
        return Harness.launch()
    }

    @Test
    fun aScanWalkedPastTheThresholdsClaimsTheBuildingAndPays() = start().use { scenario ->
        val model = scenario.model()
        compose.waitForText("Ana")
        val cash = model.player!!.cash
        val engine = scanCathedral(scenario)
        compose.onNodeWithText("Send scan").assertIsNotEnabled()
        // Good enough by quality, but not yet MIN_PATH_M walked.
        frames(engine, 70)
        assertTrue(engine.stats.quality >= ScanTarget.PASS && engine.stats.pathM < ScanTarget.MIN_PATH_M)
        compose.onNodeWithText("Send scan").assertIsNotEnabled()
        frames(engine, 30)
        compose.onNodeWithText("Send scan").assertIsEnabled().performClick()

        compose.waitForText("CLAIMED")
        val q = engine.stats.quality
        // The reward as the test expects it, in Long arithmetic: with q = 80, 180,000 × 80 / 1000
        // = 14,400, doubled to 28,800.
        val reward = 180_000L * q / 1000 * 2
        for (t in listOf("$q", "+${money(reward)}", "+3", "First scan of this building: you're its pioneer.")) {
            compose.onNodeWithText(t).assertExists()
        }
        // Reads GLSurfaceView's private mRenderer by reflection to check that the result screen
        // draws a ModelRenderer.
        assertTrue(scenario.glViews().any {
            GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(it) is ModelRenderer
        })

        // Done may sit below the visible area, so it is scrolled into view first.
        compose.onNodeWithText("Done").performScrollTo().performClick()
        waitGone("CLAIMED")
        compose.waitForText("Ana  ·  Centru")
        assertTrue(model.selected!!.isMine)
        // Cash grows by exactly the reward.
        assertEquals(cash + reward, model.player!!.cash)
    }

    @Test
    fun aRefusedScanShowsTheErrorAndGoesBack() = start().use { scenario ->
        val engine = scanCathedral(scenario)
        frames(engine, 100)
        // Turning the phone keeps the scan: the activity takes the change without being recreated.
        RuntimeEnvironment.setQualifiers("+land")
        compose.onNodeWithText("Send scan").assertIsEnabled()
        // The same view holds the same engine, so the scan was not rebuilt.
        assertTrue(scenario.glViews().single().tag === engine)
        // The server forgets every session, so sending is refused with 401.
        GameServer.shared().reset()
        compose.onNodeWithText("Send scan").performClick()
        compose.waitForText("Something went wrong (401).")
        compose.onNodeWithText("Scan not sent").assertExists()
        compose.onNodeWithText("Back").performClick()
        waitGone("Scan not sent")
    }
}
