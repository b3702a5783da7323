/*
 * Unit tests of ScanEngine's tracking and bundle, and of how ModelRenderer reads a voxel model.
 * at() feeds the engine a pose x metres along the street and 1.5 m up, turned about the vertical,
 * optionally with a point cloud. JUnit builds a fresh test instance for each test, so each test
 * starts with an empty engine.
 */
package md.scanopolis.app.scan

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.ar.core.Pose
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.zip.ZipFile
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanEngineTest {
    // The engine's stats are Compose state: their writes leave a notice on the main looper, which
    // Robolectric would drop at the end of the test and leave later tests' Compose never idle.
    @After fun drain() = shadowOf(Looper.getMainLooper()).idle()

    private val engine = ScanEngine(ApplicationProvider.getApplicationContext())

    /** The camera at x metres along the street, turned [deg] about the vertical. */
    private fun at(x: Float, deg: Double = 0.0, pts: FloatArray? = null) = engine.track(
        Pose(floatArrayOf(x, 1.5f, 0f), floatArrayOf(0f, sin(Math.toRadians(deg) / 2).toFloat(), 0f, cos(Math.toRadians(deg) / 2).toFloat())),
        pts?.let { FloatBuffer.wrap(it) },
    )

    @Test
    fun qualityWeighsFramesPathAndYawEachCappedAtItsTarget() {
        assertEquals(50, ScanStats(frames = 20).quality)
        assertEquals(15, ScanStats(pathM = 5f).quality)
        assertEquals(10, ScanStats(yawDeg = 30f).quality)
        // Each term is capped, so values far past every target still total 100.
        assertEquals(100, ScanStats(frames = 99, pathM = 99f, yawDeg = 999f).quality)
    }

    @Test
    fun aKeyframeNeedsAStepOrATurnAndTheirNumberIsBounded() {
        // Four poses within 0.3 m and 5° give only two keyframes; a 9° turn on the spot adds a
        // third.
        at(0f); at(0.2f); at(0.3f); at(0.3f, 5.0)
        assertEquals(2, engine.stats.frames)
        at(0.3f, 9.0)
        assertEquals(3, engine.stats.frames)
        // Sixty steps of 0.3 m would pass the cap, so the count stops at MAX_FRAMES.
        repeat(60) { at(0.3f * (it + 2)) }
        assertEquals(ScanTarget.MAX_FRAMES, engine.stats.frames)
    }

    @Test
    fun theWalkPausesWhileNotTrackingAndTheSweepUnwrapsPast180() {
        // Unwrapped, the yaws run 170°, 190° and 210°, so the sweep is 40° rather than a jump
        // through 340°. For the path, 0 to 1 m and 5 to 6 m count, but the move from 1 to 5 m
        // while not tracking does not, which gives 2 m.
        at(0f, 170.0); at(1f, -170.0)
        engine.track(null, null)
        assertFalse(engine.stats.tracking)
        at(5f, -150.0); at(6f, -150.0)
        assertEquals(2f, engine.stats.pathM, 1e-4f)
        assertEquals(40f, engine.stats.yawDeg, 1e-3f)
    }

    @Test
    fun pointsMergeIntoVoxelsAndTheBundleHoldsVoxelsAndKeyframes() {
        // Two sure points in one cell, one just below 0 on x, one a cell over; the unsure one is dropped.
        at(0f, pts = floatArrayOf(0.01f, 0.01f, 0.01f, 1f, 0.12f, 0.1f, 0.1f, 0.9f, -0.01f, 0.01f, 0.01f, 1f, 0.2f, 0f, 0f, 1f, 5f, 5f, 5f, 0.3f))
        // This pose makes the second keyframe, so the bundle lists two frames.
        at(1f)
        assertEquals(3, engine.stats.points)
        ZipFile(runBlocking { engine.zipBundle() }).use { zip ->
            val bin = zip.getInputStream(zip.getEntry("voxels.bin")).readBytes()
            assertEquals("AVX1", String(bin, 0, 4))
            assertEquals(3, ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN).getInt(4))
            // An 8-byte header (the AVX1 tag and a little-endian count) plus 16 bytes per voxel.
            assertEquals(8 + 16 * 3, bin.size)
            assertEquals(2, JSONArray(zip.getInputStream(zip.getEntry("frames.json")).reader().readText()).length())
        }
    }

    @Test
    fun theModelLoadsTheRecordsPresentOnlyUnderItsHeader() {
        // A header followed by room for `records` zeroed records, whatever count n claims.
        fun model(head: String, n: Int, records: Int) = ByteBuffer.allocate(8 + 16 * records).order(ByteOrder.LITTLE_ENDIAN)
            .put(head.toByteArray()).putInt(n).array()
        fun count(b: ByteArray) = ModelRenderer::class.java.getDeclaredField("count").apply { isAccessible = true }.getInt(ModelRenderer(b))
        assertEquals(3, count(model("AVX1", 3, 3)))
        assertEquals(0, count(model("XVX1", 3, 3)))
        // A wrong tag loads nothing, and a count above the records present loads only those
        // present.
        assertEquals(2, count(model("AVX1", 10, 2)))
    }
}
