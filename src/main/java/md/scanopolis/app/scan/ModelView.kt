/*
 * Wraps a GL surface running ModelRenderer in Compose. Its touch listener writes the renderer's
 * yaw, pitch and held flag, which the GL thread reads each frame. The surface is paused when the
 * composable leaves.
 */
package md.scanopolis.app.scan

import android.opengl.GLSurfaceView
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/** Touch-to-orbit 3D viewer for a finished scan (drag rotates, then releases back to auto-spin). */
@Composable
fun ModelView(model: ByteArray, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the bytes, so a new model builds a new renderer and a new surface view.
    val renderer = remember(model) { ModelRenderer(model) }
    val view = remember(model) {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            setRenderer(renderer)
            var lx = 0f
            var ly = 0f
            setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lx = e.x
                        ly = e.y
                        renderer.held = true
                        // Keeps a scrolling parent from taking over the drag.
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // 0.4 degrees per pixel, so a 100 px drag right adds 40 degrees; pitch
                        // moves 0.25 per pixel and stays between -5 and 75.
                        renderer.yaw += (e.x - lx) * 0.4f
                        renderer.pitch = (renderer.pitch + (e.y - ly) * 0.25f).coerceIn(-5f, 75f)
                        lx = e.x
                        ly = e.y
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> renderer.held = false
                }
                // Consuming every event keeps MOVE and UP coming to this view.
                true
            }
        }
    }
    DisposableEffect(view) { onDispose { view.onPause() } }
    AndroidView(factory = { view }, modifier = modifier)
}
