/*
 * Parses an 8-byte header and 16-byte little-endian records (x, y, z floats plus four colour
 * bytes) into direct buffers once, at construction. It also derives an orbit radius and a look-at
 * height from the points. onSurfaceChanged builds the projection from that radius. Each frame
 * onDrawFrame rebuilds the view and model matrices from yaw, pitch and held, which touch handling
 * writes from another thread.
 */
package md.scanopolis.app.scan

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Renders a finished scan: every voxel as a point sprite in its stored
 * colour, with an orbiting camera that auto-spins unless [held].
 */
class ModelRenderer(bytes: ByteArray) : GLSurfaceView.Renderer {
    private val count: Int
    private val xyz: FloatBuffer
    private val rgba: ByteBuffer
    private var radius = 1f
    private var midY = 0f

    /**
     * Volatile because the touch thread writes these while the GL thread reads them every frame.
     */
    @Volatile var yaw = 0f
    @Volatile var pitch = 14f
    @Volatile var held = false

    private var prog = 0
    private var w = 1
    private var h = 1
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val model = FloatArray(16)
    private val mv = FloatArray(16)
    private val mvp = FloatArray(16)

    init {
        val br = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        count = if (bytes.size >= 8 && bytes[0] == 'A'.code.toByte() && bytes[3] == '1'.code.toByte()) {
            // Takes the smaller of the stated count and the whole records present: a header
            // claiming 1000 over 168 bytes gives (168 - 8) / 16 = 10.
            minOf(br.getInt(4), (bytes.size - 8) / 16)
        } else {
            0
        }
        xyz = ByteBuffer.allocateDirect(maxOf(1, count) * 12).order(ByteOrder.nativeOrder()).asFloatBuffer()
        rgba = ByteBuffer.allocateDirect(maxOf(1, count) * 4)
        // `count` is clamped to the whole 16-byte records present, so the
        // reads below never run past the end of `bytes`.
        var maxY = 0f
        val rs = FloatArray(count)
        for (i in 0 until count) {
            val o = 8 + i * 16
            val x = br.getFloat(o)
            val y = br.getFloat(o + 4)
            val z = br.getFloat(o + 8)
            xyz.put(x).put(y).put(z)
            rgba.put(bytes, o + 12, 4)
            rs[i] = sqrt((x * x + z * z).toDouble()).toFloat()
            maxY = maxOf(maxY, y)
        }
        if (count > 0) {
            rs.sort()
            // The 92nd-percentile distance, so a few stray far points don't shrink the model: with
            // 50 points it is rs[46], and it is never below 2.
            radius = maxOf(2f, rs[(count * 0.92f).toInt().coerceAtMost(count - 1)])
            // Aims at 45% of the height, capped at 1.4 radii so a tall outlier doesn't lift the
            // view.
            midY = minOf(maxY, radius * 1.4f) * 0.45f
        }
    }

    override fun onSurfaceCreated(gl: GL10?, cfg: EGLConfig?) {
        prog = ScanEngine.program(
            "uniform mat4 u_Vp; uniform float u_Scale;"
                + " attribute vec3 a_Pos; attribute vec4 a_Col; varying vec4 c;"
                + "void main(){ gl_Position = u_Vp * vec4(a_Pos, 1.0);"
                + " gl_PointSize = clamp(u_Scale / gl_Position.w, 2.0, 28.0); c = a_Col; }",
            "precision mediump float; varying vec4 c;"
                + " void main(){ gl_FragColor = vec4(c.rgb, 1.0); }",
        )
    }

    // The projection only changes with the surface size, so it is built here.
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        w = width
        h = height
        GLES20.glViewport(0, 0, w, h)
        Matrix.perspectiveM(proj, 0, 42f, w.toFloat() / h, 0.2f, radius * 40f)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClearColor(0.027f, 0.035f, 0.047f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        if (count == 0) return
        if (!held) yaw += 0.22f
        // In portrait, width is the narrower side, so the tangent is scaled by the aspect: at 0.5
        // it drops from about 0.384 to 0.192, doubling the distance.
        val tanHalf = tan(Math.toRadians(42.0 / 2)).toFloat() * minOf(1f, w.toFloat() / h)
        // Distance at which the radius fills the narrower half-field, plus 8%: radius 2 in a
        // square view gives about 2 / 0.384 * 1.08 ≈ 5.6.
        val dist = radius / tanHalf * 1.08f
        val p = Math.toRadians(pitch.toDouble())
        Matrix.setLookAtM(
            view,
            0,
            0f,
            midY + (dist * sin(p)).toFloat(),
            (dist * cos(p)).toFloat(),
            0f,
            midY,
            0f,
            0f,
            1f,
            0f
        )
        Matrix.setRotateM(model, 0, yaw, 0f, 1f, 0f)
        Matrix.multiplyMM(mv, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, proj, 0, mv, 0)

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(prog)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "u_Vp"), 1, false, mvp, 0)
        // proj[5] * h / 2 turns a world length into pixels at depth one; the shader divides this
        // by clip w and clamps the result to 2..28 px.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "u_Scale"), proj[5] * 0.224f * h / 2f)
        val aPos = GLES20.glGetAttribLocation(prog, "a_Pos")
        val aCol = GLES20.glGetAttribLocation(prog, "a_Col")
        // The puts in init left both positions at the end, and GL reads from the current position,
        // so both are rewound first.
        xyz.position(0)
        rgba.position(0)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 12, xyz)
        GLES20.glVertexAttribPointer(aCol, 4, GLES20.GL_UNSIGNED_BYTE, true, 4, rgba)
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glEnableVertexAttribArray(aCol)
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aCol)
    }
}
