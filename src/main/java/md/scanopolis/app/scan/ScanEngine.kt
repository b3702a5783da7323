package md.scanopolis.app.scan

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Edge length of one voxel, in metres. */
const val VOXEL_M = 0.14f

/** A new keyframe once the camera has moved this far, or turned [KEY_TURN_DEG], since the last one. */
private const val KEY_STEP_M = 0.25f
private const val KEY_TURN_DEG = 8f
/** Feature points less sure than this are more often noise than not. */
private const val MIN_CONFIDENCE = 0.4f
/** Bounds the memory a very long scan can take. */
private const val MAX_VOXELS = 100_000

/**
 * Tracks the camera with ARCore on the GL thread: keyframes, path walked, yaw swept and the
 * feature points gathered into voxels, published as [stats]. [bundle] writes what it gathered.
 */
class ScanEngine(private val context: Context) : GLSurfaceView.Renderer {
    /** Written on the GL thread; snapshot state, so Compose may read it anywhere. */
    var stats by mutableStateOf(ScanStats())
        private set

    private class Key(val t: FloatArray, val q: FloatArray)

    // Guards everything below: track() runs on the GL thread, bundle() on an IO thread.
    private val lock = Any()
    private val keys = ArrayList<Key>()
    /** Per voxel the running sums x, y, z and the count of the points that fell in it. */
    private val voxels = HashMap<Long, FloatArray>()
    private var last: FloatArray? = null
    private var path = 0f
    private var yaw = Float.NaN
    private var minYaw = Float.POSITIVE_INFINITY
    private var maxYaw = Float.NEGATIVE_INFINITY

    @Volatile private var session: Session? = null
    private var bound: Session? = null
    private var texture = 0

    /** Creates the session on first use and resumes it (main thread). */
    fun resume() {
        // ARCore missing or too old throws here: the screen then never sees tracking.
        val s = session ?: runCatching { Session(context) }.getOrNull()?.also {
            // Planes and light are never read, so ARCore need not work them out.
            it.configure(
                it.config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED)
                    .setLightEstimationMode(Config.LightEstimationMode.DISABLED),
            )
            session = it
        } ?: return
        s.resume()
    }

    fun pause() {
        session?.pause()
    }

    fun close() {
        session?.close()
        session = null
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.027f, 0.035f, 0.047f, 1f)
        // ARCore writes each camera image into this texture; binding it to the external target
        // once is what makes it the kind ARCore needs.
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        texture = ids[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        // A new surface means a new GL context, so the texture is handed over again.
        bound = null
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        val s = session ?: return
        if (bound !== s) {
            s.setCameraTextureName(texture)
            bound = s
        }
        // Throws while paused or when the camera is taken away; the next frame tries again.
        val frame = try { s.update() } catch (e: Exception) { return }
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) {
            track(null, null)
            return
        }
        frame.acquirePointCloud().use { track(camera.pose, it.points) }
    }

    /**
     * Folds one frame in: [pose] is the tracked camera (null while not tracking), [points] the
     * frame's x, y, z, confidence quadruples. Plain arithmetic, so a test can drive it without GL.
     */
    internal fun track(pose: Pose?, points: FloatBuffer?) {
        val next = synchronized(lock) {
            if (pose == null) {
                // A gap in tracking is no walk: the next position starts a new segment.
                last = null
                return@synchronized stats.copy(tracking = false)
            }
            val t = pose.translation
            val q = pose.rotationQuaternion
            last?.let { path += dist(it, t) }
            last = t
            // Heading of the camera's z axis about the vertical, unwrapped so turning past ±180°
            // keeps counting.
            val h = Math.toDegrees(
                atan2(2 * (q[0] * q[2] + q[3] * q[1]), 1 - 2 * (q[0] * q[0] + q[1] * q[1])).toDouble(),
            ).toFloat()
            yaw = if (yaw.isNaN()) h else yaw + ((h - yaw) % 360 + 540) % 360 - 180
            minYaw = minOf(minYaw, yaw)
            maxYaw = maxOf(maxYaw, yaw)
            val k = keys.lastOrNull()
            if (keys.size < ScanTarget.MAX_FRAMES && (k == null || dist(k.t, t) >= KEY_STEP_M || turn(k.q, q) >= KEY_TURN_DEG)) {
                keys += Key(t, q)
            }
            if (points != null) gather(points)
            ScanStats(true, keys.size, path, maxYaw - minYaw, voxels.size)
        }
        stats = next
    }

    private fun gather(b: FloatBuffer) {
        val o = b.position()
        for (i in 0 until b.remaining() / 4) {
            if (b.get(o + 4 * i + 3) < MIN_CONFIDENCE) continue
            val x = b.get(o + 4 * i)
            val y = b.get(o + 4 * i + 1)
            val z = b.get(o + 4 * i + 2)
            // 21 bits per axis: ±146 km of voxels, far beyond any walk.
            val id = (cell(x) shl 42) or (cell(y) shl 21) or cell(z)
            val v = voxels[id] ?: if (voxels.size < MAX_VOXELS) FloatArray(4).also { voxels[id] = it } else continue
            v[0] += x
            v[1] += y
            v[2] += z
            v[3]++
        }
    }

    /**
     * Writes the scan, off the main thread, as a zip in the cache dir: "voxels.bin" (the format
     * [ModelRenderer] reads) and "frames.json" (the keyframes' poses).
     */
    suspend fun bundle(): File = withContext(Dispatchers.IO) {
        val (pts, poses) = synchronized(lock) {
            voxels.values.map { v -> FloatArray(3) { v[it] / v[3] } } to keys.toList()
        }
        // Centred on x/z and standing on y = 0, so the model spins about its own middle.
        val cx = pts.sumOf { it[0].toDouble() }.toFloat() / maxOf(1, pts.size)
        val cz = pts.sumOf { it[2].toDouble() }.toFloat() / maxOf(1, pts.size)
        val low = pts.minOfOrNull { it[1] } ?: 0f
        val tall = maxOf(0.01f, (pts.maxOfOrNull { it[1] } ?: 0f) - low)
        val bin = ByteBuffer.allocate(8 + 16 * pts.size).order(ByteOrder.LITTLE_ENDIAN)
        bin.put("AVX1".toByteArray()).putInt(pts.size)
        for (p in pts) {
            bin.putFloat(p[0] - cx).putFloat(p[1] - low).putFloat(p[2] - cz)
            // No camera image is sampled, so colour tells height: the app's grey (#9BA1AB) at the
            // foot to lime (#D4FF3A) at the top.
            val f = (p[1] - low) / tall
            bin.put(mix(0x9B, 0xD4, f)).put(mix(0xA1, 0xFF, f)).put(mix(0xAB, 0x3A, f)).put(-1)
        }
        val json = poses.joinToString(",", "[", "]") {
            "{\"t\":[${it.t.joinToString(",")}],\"q\":[${it.q.joinToString(",")}]}"
        }
        val file = File(context.cacheDir, "scan-bundle.zip")
        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("voxels.bin"))
            zip.write(bin.array())
            zip.putNextEntry(ZipEntry("frames.json"))
            zip.write(json.toByteArray())
            zip.closeEntry()
        }
        file
    }

    companion object {
        /** Compiles and links a GLES 2 program from vertex and fragment shader sources. */
        fun program(vs: String, fs: String): Int {
            val p = GLES20.glCreateProgram()
            GLES20.glAttachShader(p, shader(GLES20.GL_VERTEX_SHADER, vs))
            GLES20.glAttachShader(p, shader(GLES20.GL_FRAGMENT_SHADER, fs))
            GLES20.glLinkProgram(p)
            return p
        }

        private fun shader(type: Int, src: String): Int = GLES20.glCreateShader(type).also {
            GLES20.glShaderSource(it, src)
            GLES20.glCompileShader(it)
        }

        private fun cell(v: Float): Long = floor(v / VOXEL_M).toLong() and 0x1FFFFF

        private fun dist(a: FloatArray, b: FloatArray): Float =
            sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]))

        /** The angle between two rotations, in degrees. */
        private fun turn(a: FloatArray, b: FloatArray): Float {
            val d = abs(a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]).coerceAtMost(1f)
            return Math.toDegrees(2.0 * acos(d)).toFloat()
        }

        private fun mix(a: Int, b: Int, f: Float): Byte = (a + (b - a) * f.coerceIn(0f, 1f)).toInt().toByte()
    }
}
