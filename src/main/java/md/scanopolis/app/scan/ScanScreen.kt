/*
 * Runs one building scan from camera to reward. ScanScreen holds a Phase that starts at Scanning,
 * becomes Sending when the send button fires, and ends at Done or Failed once the upload coroutine
 * returns. One remembered ScanEngine is shared by two views. The GL camera view renders through it
 * and resumes or pauses it with the lifecycle. The live panel reads its stats to decide when
 * sending is allowed. The send lambda reads those stats at the tap, zips the engine's bundle and
 * submits it with the request's fix, then tries to fetch the building's model for the result view.
 */
package md.scanopolis.app.scan

import android.Manifest
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlinx.coroutines.launch
import md.scanopolis.app.AppModel
import md.scanopolis.app.data.ApiError
import md.scanopolis.app.data.ScanMeta
import md.scanopolis.app.ui.Action
import md.scanopolis.app.ui.G
import md.scanopolis.app.ui.Meter
import md.scanopolis.app.ui.RoundGlyph
import md.scanopolis.app.ui.ScanRequest
import md.scanopolis.app.ui.SheetShape
import md.scanopolis.app.ui.SpreadRow
import md.scanopolis.app.ui.Stat
import md.scanopolis.app.ui.Strong
import md.scanopolis.app.ui.T
import md.scanopolis.app.ui.Tone
import md.scanopolis.app.ui.Type
import md.scanopolis.app.ui.lifted
import md.scanopolis.app.ui.money
import md.scanopolis.app.ui.pointsN
import md.scanopolis.app.ui.setEventLine
import md.scanopolis.app.ui.solid
import md.scanopolis.app.ui.tr
import md.scanopolis.app.ui.viewsN

/**
 * Scans [request]'s building: the camera view with live stats until the scan is good enough,
 * then the upload, then what it earned. Drawn over Home, so it takes every tap itself.
 */
@Composable
internal fun ScanScreen(model: AppModel, request: ScanRequest, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from the current permission state, so a player who already allowed the camera gets no
    // prompt; the launcher's callback updates it, and the recomposition then adds Camera.
    var granted by remember {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the request goes out once when the screen first composes, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    // One engine for the screen's life, kept across recompositions; Camera drives it and Live
    // reads its stats.
    val engine = remember { ScanEngine(ctx.applicationContext) }
    // Taken at first composition, so durationS counts from opening the screen, permission prompt
    // included: opened at 10 000 ms and sent at 52 500 ms gives 42.5 s.
    val started = remember { SystemClock.elapsedRealtime() }
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf<Phase>(Phase.Scanning) }

    // Phase becomes Sending before the coroutine starts, so the next composition shows "Sending…"
    // and disables the button (enabled needs !sending); the stats used in the meta are the ones
    // read at the tap.
    val send = {
        phase = Phase.Sending
        val s = engine.stats
        scope.launch {
            // The try is an expression: phase becomes Done on success or Failed with the
            // ApiError's text; exceptions other than ApiError are not caught here.
            phase = try {
                val file = engine.zipBundle()
                val meta = ScanMeta(
                    request.lat, request.lon, request.accuracyM,
                    s.frames, s.pathM, s.yawDeg, s.points,
                    durationS = (SystemClock.elapsedRealtime() - started) / 1000f,
                )
                // If submitScan throws, the model fetch below is skipped and the screen goes
                // straight to Failed.
                val result = model.api.submitScan(request.building.id, meta, file)
                // The claim already stands, so a model that fails to load only goes unshown.
                val bytes = try { model.api.bytes("/v1/buildings/${request.building.id}/model") } catch (e: ApiError) { null }
                Phase.Done(result, bytes)
            } catch (e: ApiError) {
                Phase.Failed(e.message)
            }
        }
        Unit
    }

    Box(Modifier.fillMaxSize().background(Tone.ground).solid()) {
        // Reading phase once into p lets the branches smart-cast to Done and Failed.
        when (val p = phase) {
            is Phase.Done -> Done(p, model, onClose)
            is Phase.Failed -> Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center) {
                T(tr("Scan not sent", "Scanarea nu a fost trimisă", "Скан не отправлен"), Type.title)
                T(p.message, Type.body, Modifier.padding(top = 10.dp, bottom = 28.dp), Tone.ink2)
                Action(tr("Back", "Înapoi", "Назад"), onClick = onClose)
            }
            else -> {
                // Without the permission no GL view is created, so no lifecycle observer resumes
                // the engine; Live still shows, so the player can leave.
                if (granted) Camera(engine)
                Live(request, engine.stats, sending = p == Phase.Sending, onClose, send)
            }
        }
    }
}

/** The camera view, driven by [engine] and following the screen's lifecycle. */
@Composable
private fun Camera(engine: ScanEngine) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The tag lets a host that runs the GL callbacks itself (a JVM test) reach the renderer.
    val view = remember { GLSurfaceView(ctx).apply { setEGLContextClientVersion(2); setRenderer(engine); tag = engine } }
    // Keyed on lifecycle and view, so a new lifecycle owner re-registers the observer; the
    // effect's result is ScannerDisposeResult, built from everything it registered.
    DisposableEffect(lifecycle, view) {
        // Added while resumed, the observer gets ON_RESUME at once, which starts the session.
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                // The engine resumes before the view restarts its GL thread, and on pause the view
                // stops rendering before the engine pauses, so frames are drawn only while the
                // engine runs.
                Lifecycle.Event.ON_RESUME -> { engine.resume(); view.onResume() }
                Lifecycle.Event.ON_PAUSE -> { view.onPause(); engine.pause() }
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        ScannerDisposeResult(lifecycle, observer, view, engine)
    }
    // The factory returns the remembered view, so the same GL view, with its renderer, is kept
    // across recompositions.
    AndroidView({ view }, Modifier.fillMaxSize())
}

@Composable
private fun Live(
    request: ScanRequest,
    s: ScanStats,
    sending: Boolean,
    onClose: () -> Unit,
    onSend: () -> Unit,
) {
    // Both limits must hold: quality at PASS with too short a walk keeps Send disabled, even
    // though the meter below already turns lime on quality alone.
    val ready = s.quality >= ScanTarget.PASS && s.pathM >= ScanTarget.MIN_PATH_M
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoundGlyph(onClose) { G.Back() }
            T(request.building.title, Strong, Modifier.padding(start = 14.dp), maxLines = 1)
        }
        Spacer(Modifier.weight(1f))
        Column(Modifier.fillMaxWidth().lifted(SheetShape).padding(20.dp)) {
            SpreadRow {
                Stat(tr("Captured", "Capturate", "Снято"), viewsN(s.frames))
                Stat(tr("Walked", "Parcurs", "Пройдено"), metres(s.pathM))
                // toInt truncates, so a 59.9° sweep shows as 59°.
                Stat(tr("Sweep", "Unghi", "Обзор"), "${s.yawDeg.toInt()}°")
            }
            SpreadRow(Modifier.padding(top = 18.dp, bottom = 8.dp)) {
                T(tr("Quality ${s.quality}", "Calitate ${s.quality}", "Качество ${s.quality}"), Type.label)
                T(pointsN(s.points), Type.label)
            }
            // Quality is read on a 0–100 scale: 70 fills 0.7 of the meter.
            Meter(s.quality / 100f, if (s.quality >= ScanTarget.PASS) Tone.lime else Tone.ink, Modifier.fillMaxWidth())
            Action(
                if (sending) tr("Sending…", "Se trimite…", "Отправка…") else tr("Send scan", "Trimite scanarea", "Отправить скан"),
                Modifier.padding(top = 20.dp),
                enabled = ready && !sending,
                onClick = onSend,
            )
        }
    }
}

@Composable
private fun Done(done: Phase.Done, model: AppModel, onClose: () -> Unit) {
    val r = done.result
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        T(tr("CLAIMED", "REVENDICATĂ", "ЗАХВАЧЕНО"), Type.micro)
        T(r.building.title, Type.title, Modifier.padding(top = 6.dp))
        // Without model bytes the 3D box is left out and the stats move up.
        done.model?.let {
            Box(Modifier.padding(top = 20.dp).fillMaxWidth().height(280.dp).clip(SheetShape)) {
                ModelView(it, Modifier.fillMaxSize())
            }
        }
        SpreadRow(Modifier.padding(top = 24.dp)) {
            Stat(tr("Quality", "Calitate", "Качество"), "${r.quality}")
            Stat(tr("Reward", "Recompensă", "Награда"), "+${money(r.rewardCash)}", valueColor = Tone.lime)
            Stat(tr("Sector points", "Puncte de sector", "Очки сектора"), "+${r.teamPoints}")
        }
        if (r.pioneer) {
            T(
                tr("First scan of this building: you're its pioneer.", "Prima scanare a clădirii: ești pionierul ei.", "Первый скан здания: вы первооткрыватель."),
                Strong, Modifier.padding(top = 20.dp), Tone.lime,
            )
        }
        // One body line per set event the scan triggered, in the server's order.
        for (e in r.setEvents) T(setEventLine(e.title, e.message), Type.body, Modifier.padding(top = 12.dp))
        // The model learns the new player and building before onClose, so Home recomposes with the
        // claim already in place.
        Action(tr("Done", "Gata", "Готово"), Modifier.padding(top = 28.dp)) {
            model.onScanCompleted(r.player, r.building)
            onClose()
        }
    }
}

/** "4.2 m", with the decimal comma Romanian and Russian write. */
private fun metres(m: Float): String {
    // Formatted with Locale.US so the decimal is always a dot, whatever the device locale;
    // Romanian and Russian then swap it: 12.34 becomes "12.3 m" or "12,3 м".
    val n = String.format(Locale.US, "%.1f", m)
    return tr("$n m", "${n.replace('.', ',')} m", "${n.replace('.', ',')} м")
}
