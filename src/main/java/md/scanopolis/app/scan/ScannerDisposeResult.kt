/*
 * On dispose, removes the lifecycle observer, then pauses the GL view and the engine before close
 * releases and clears the engine's AR session.
 */
package md.scanopolis.app.scan

import android.opengl.GLSurfaceView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ScannerDisposeResult(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: GLSurfaceView,
    private val engine: ScanEngine,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.onPause()
        engine.pause()
        engine.close()
    }
}
