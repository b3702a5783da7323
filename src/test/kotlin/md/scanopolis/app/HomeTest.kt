/*
 * Drives the home screen end to end under Robolectric: the map's building source, tapping to
 * select or clear, the locate button, the distance check before a scan, the sector picker and the
 * losses notice. Each test seeds a session through Harness and launches MainActivity with
 * launch(), which records the scenario so close() shuts it after the test. map() finds the MapView
 * in the activity's view tree and blocks until the building with id 101 is in the "scanopolis"
 * GeoJSON source. tap() then turns a latitude and longitude into a screen point and feeds the
 * MapView a down and an up touch.
 */
package md.scanopolis.app

import android.Manifest
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import gameserver.GameServer
import java.time.Duration
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import md.scanopolis.app.Harness.model
import md.scanopolis.app.data.Api
import md.scanopolis.app.ui.centroidsOf
import md.scanopolis.app.ui.money
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = appComposeRule()

    // Closed after each test: a leftover activity keeps composing into the next test's wait for idle.
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * Only scenarios started here land in opened, so only these are closed by close().
     */
    private fun launch() = Harness.launch().also { opened += it }
    @After fun close() = opened.forEach { it.close() }

    /**
     * Waits up to 10 s until no node has exactly this text; waitUntil throws if that never
     * happens.
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Home's MapView and its map, once the buildings around the start are in the "scanopolis" source. */
    private fun ActivityScenario<MainActivity>.map(): Pair<MapView, MapLibreMap> {
        // A depth-first search. The else-if stops at a MapView instead of descending into it, and
        // if there were several, the last one visited would win.
        var view: MapView? = null
        fun walk(v: View) {
            if (v is MapView) view = v else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        onActivity { walk(it.window.decorView) }
        var map: MapLibreMap? = null
        // The callback is posted, not run here; the main looper stays paused until idled, so the
        // idle below is what sets map.
        view!!.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Each poll idles the looper again so style loading and the source fetch can go on; a map
        // still null here throws.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); 101L in map!!.ids() }
        return view!! to map!!
    }

    /**
     * Empty while the style or the source is missing, so the wait above just keeps polling.
     * querySourceFeatures(null) applies no filter, and each feature's numeric id property becomes
     * a Long.
     */
    private fun MapLibreMap.ids() = style?.getSourceAs<GeoJsonSource>("scanopolis")?.querySourceFeatures(null)
        ?.map { it.getNumberProperty("id").toLong() }.orEmpty()

    /** A finger's short tap on the map at this point. */
    private fun Pair<MapView, MapLibreMap>.tap(lat: Double, lon: Double) = compose.runOnIdle {
        // The screen pixel of the coordinate under the current camera.
        val p = second.projection.toScreenLocation(LatLng(lat, lon))
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp, so the gesture has no duration and reads as a tap, not
        // a press or a drag; each event is recycled once dispatched.
        for (a in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t, a, p.x, p.y, 0).also { first.dispatchTouchEvent(it); it.recycle() }
        }
    }

    @Test
    fun mapLoadsTheBoxAndATapSelectsABuildingOrClears() {
        Harness.session()
        val scenario = launch()
        val map = scenario.map()
        // The box around the start holds its neighbours, not the far university (115, ~900 m).
        assertTrue(map.second.ids().containsAll(listOf(101L, 102L, 104L)) && 115L !in map.second.ids())
        // Android 12 ignores a request for the precise location alone; the approximate one goes with it.
        scenario.onActivity {
            assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                shadowOf(it).lastRequestedPermission.requestedPermissions.toSet())
        }

        // A point on the Cathedral's footprint: the panel must show its title, its type line, two
        // money amounts and Free.
        map.tap(47.023025, 28.8353)
        compose.waitForText("Catedrala Nașterii Domnului")
        for (t in listOf("Cathedral  ·  3 floors", money(180_000), money(420), "Free")) compose.onNodeWithText(t).assertExists()

        // Open ground between the Cathedral, the school and the bell tower.
        map.tap(47.0235, 28.8365)
        gone("Catedrala Nașterii Domnului")
        // The tap on no building clears the model's selection, not only the panel.
        assertNull(scenario.model().selected)

        // A pan far away and straight back, before the far view's fetch goes out, keeps the view's buildings.
        val (m, back) = map.second.let { it to it.cameraPosition }
        m.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(back).target(LatLng(47.05, 28.87)).build()))
        shadowOf(Looper.getMainLooper()).idle()
        m.moveCamera(CameraUpdateFactory.newCameraPosition(back))
        shadowOf(Looper.getMainLooper()).idle()
        // Ten 100 ms steps of the Compose clock, each with 30 ms of real time, so work timed on
        // either clock gets its chance to run before the check.
        repeat(10) { compose.mainClock.advanceTimeBy(100); Thread.sleep(30) }
        compose.waitForIdle()
        assertTrue(101L in m.ids())
    }

    @Test
    fun locateWithoutAFixSaysSoAndWithOneFliesThereAndSelectsTheNearest() {
        Harness.session()
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (_, map) = launch().map()
        // The permission is granted but no fix has been given yet, so the button only reports
        // that.
        compose.onNodeWithContentDescription("My location").performClick()
        compose.waitForText("No location fix yet.")

        // Once a fix is set, the button centres the camera exactly on it at zoom 17.2 and selects
        // the nearest building, here Clopotnița Catedralei.
        Harness.fix(47.022486, 28.836091)
        compose.onNodeWithContentDescription("My location").performClick()
        compose.waitForText("Clopotnița Catedralei")
        val c = map.cameraPosition
        assertEquals(47.022486, c.target.latitude, 1e-6)
        assertEquals(28.836091, c.target.longitude, 1e-6)
        assertEquals(17.2, c.zoom, 1e-6)
        // The nearest is judged by centroids, which count a closed ring's repeated first point once.
        val ring = """{"features":[{"geometry":{"coordinates":[[[0,0],[2,0],[2,2],[0,0]]]},"properties":{"id":7}}]}"""
        // Worked case: the ring's distinct points (0,0), (2,0) and (2,2) average to 4/3 on the
        // first coordinate and 2/3 on the second. The triple holds the id, then the mean of the
        // second coordinates, then the mean of the first. Counting the closing (0,0) again would
        // give 1 and 0.5 instead.
        assertEquals(listOf(Triple(7L, 2 / 3.0, 4 / 3.0)), centroidsOf(ring))
    }

    @Test
    fun scanOfAFarBuildingAsksToComeCloser() {
        Harness.session()
        // A fix 600 to 640 m from building 114, as the check below confirms.
        Harness.fix(47.0228, 28.8353)
        val scenario = launch()
        scenario.map()
        scenario.model().select(114)
        compose.waitForText("Hotel Chișinău")
        compose.onNodeWithText("Scan").performClick()
        // Location.distanceBetween writes the distance in metres to results[0]; the expected
        // message rounds it to whole metres.
        val d = FloatArray(1).also { Location.distanceBetween(47.0228, 28.8353, 47.018758, 28.840834, it) }[0]
        assertTrue(d in 600f..640f)
        compose.waitForText("Come closer: ${d.roundToInt()} m away.")
        // No scan screen opens: its Send scan button is absent.
        compose.onNodeWithText("Send scan").assertDoesNotExist()
    }

    @Test
    fun aPlayerWithoutASectorPicksOneOnHome() {
        // team = null starts a player with no sector, which puts the sector picker on Home.
        Harness.session(team = null)
        val scenario = launch()
        compose.waitForText("Pick your\nsector.")
        compose.onNodeWithText("Botanica").performClick()
        compose.onNodeWithText("Fight for Botanica").performClick()
        gone("Pick your\nsector.")
        // The choice lands in the model as the sector's lowercase id.
        assertEquals("botanica", scenario.model().player!!.team)
    }

    @Test
    fun lossesShowUntilAcknowledgedAndTheServerForgetsThem() {
        // Ana claims 102. After seven hours on the server's clock, a second player registered with
        // device id seed-vlad claims it again and takes it from her.
        val api = Harness.session()
        api.scan(102)
        GameServer.shared().advance(Duration.ofHours(7))
        // register's result holds the token first; it authorises this second Api's scan.
        Api(BuildConfig.API_URL).apply { token = runBlocking { register("seed-vlad", null, null) }.first }.scan(102)

        launch()
        compose.waitForText("WHILE YOU WERE AWAY")
        compose.onNodeWithText("Vlad took Clopotnița Catedralei from you").assertExists()
        compose.onNodeWithText("OK").performClick()
        gone("WHILE YOU WERE AWAY")
        // Acknowledging with OK must bring the server's unseenLosses count back to 0, polled until
        // it does.
        compose.waitUntil(10_000) { runBlocking { api.me() }.unseenLosses == 0 }
    }
}
