/*
 * Builds the map screen and routes its actions. A CityMapHandle remembered here is the screen's
 * channel to the map: it locates the player, finds the nearest loaded building, and flies to or
 * reveals a building. Selection lives in AppModel, so a map tap, the locate button and an item
 * opened from the Estate or City panel all end in model.select. A selected building brings up the
 * Sheet, whose Scan button checks the distance before calling onScan. Panel is kept in this
 * composition, so at most one panel is open at a time.
 */
package md.scanopolis.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import md.scanopolis.app.AppModel
import md.scanopolis.app.BuildConfig
import md.scanopolis.app.data.Building
import md.scanopolis.app.data.FeedItem

/**
 * The map screen. Layers, bottom to top: the map, the top bar, the selected building's sheet, the
 * losses card, the sector picker for a player without one, and the open panel.
 */
@Composable
internal fun Home(model: AppModel, onScan: (ScanRequest) -> Unit) {
    val ctx = LocalContext.current
    // Remembered, so CityMap and every callback below talk to the same handle across
    // recompositions.
    val handle = remember { CityMapHandle() }
    val scope = rememberCoroutineScope()
    var panel by remember { mutableStateOf(Panel.None) }
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the fine permission's answer counts: a player who grants only approximate location
        // leaves granted false.
        granted = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }
    // Asked once per entry into Home; a refusal leaves the map usable, only locate and scan need a fix.
    // Android 12 ignores a request for the precise location without the approximate one beside it.
    LaunchedEffect(Unit) {
        if (!granted) ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // Both locate and scan report a missing fix through model.notice.
    val noFix = { model.notice = tr("No location fix yet.", "Locația nu e determinată încă.", "Местоположение ещё не определено.") }

    Box(Modifier.fillMaxSize()) {
        // locationGranted follows granted, so a permission given at the prompt reaches the map on
        // the next recomposition.
        CityMap(
            api = model.api,
            handle = handle,
            selectedId = model.selected?.id,
            epoch = model.cityEpoch,
            locationGranted = granted,
            onTapBuilding = { model.select(it) },
            modifier = Modifier.fillMaxSize(),
        )

        TopBar(model, onEstate = { panel = Panel.Estate }, onCity = { panel = Panel.City }) {
            // location() is read only when flyToMe returns true; otherwise the player just gets
            // the no-fix notice.
            val l = if (handle.flyToMe()) handle.location() else null
            if (l == null) noFix()
            // The flight's camera idle refetches the buildings around the fix, so a fix outside
            // the loaded box finds its nearest building a moment later. Selecting is enough: the
            // sheet's effect reveals the building above the sheet.
            else scope.launch {
                // Polls nearestTo every 150 ms for up to 3 s: if buildings arrive 400 ms after the
                // first check, the fourth check at 450 ms finds one. On timeout nothing is
                // selected and no notice is shown.
                withTimeoutOrNull(3000) {
                    var id = handle.nearestTo(l)
                    while (id == null) { delay(150); id = handle.nearestTo(l) }
                    model.select(id)
                }
            }
        }

        model.selected?.let { b ->
            Sheet(b, handle, onClose = { model.select(null) }) {
                val l = handle.location()
                if (l == null) noFix()
                else {
                    val d = distanceM(l.latitude, l.longitude, b.lat, b.lon)
                    // The distance uses the fix at the moment of the tap, and its accuracy goes
                    // into the request; with d = 142.6 the notice reads "143 m".
                    if (BuildConfig.DEV_NO_DISTANCE || d <= SCAN_REACH_M) onScan(ScanRequest(b, l.latitude, l.longitude, l.accuracy))
                    else model.notice = tr(
                        "Come closer: ${d.roundToInt()} m away.",
                        "Apropie-te: ești la ${d.roundToInt()} m de clădire.",
                        "Подойдите ближе: до здания ${d.roundToInt()} м.",
                    )
                }
            }
        }

        // Composed after the sheet, so the losses card lies above it.
        if (model.losses.isNotEmpty()) Losses(model.losses) { model.acknowledgeLosses() }

        val p = model.player
        // The picker shows only for a loaded player without a sector; while the player is still
        // null, nothing covers the map.
        if (p != null && p.team == null) {
            // TeamPicker pushes its button down with a weighted spacer, so it needs bounded height.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Tone.ground)
                    .solid()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(24.dp),
            ) {
                // The picker stays until the model's player has a team, so joinTeam must update
                // the player for it to go away.
                TeamPicker(Modifier.weight(1f)) { model.joinTeam(it) }
            }
        }

        val onClose = { panel = Panel.None }
        // Closes the panel, selects the building and flies to it; once the selection changes, the
        // Sheet's effect also reveals it above the sheet.
        val onOpen = { id: Long, lat: Double, lon: Double -> panel = Panel.None; model.select(id); handle.flyTo(lat, lon) }
        // Panels come last, so an open panel covers the sheet, the losses card and the picker.
        when (panel) {
            Panel.Estate -> EstatePanel(model, onClose, onOpen)
            Panel.City -> CityPanel(model, onClose, onOpen)
            Panel.None -> {}
        }
    }
}

@Composable
private fun TopBar(model: AppModel, onEstate: () -> Unit, onCity: () -> Unit, onLocate: () -> Unit) {
    // Before the player loads, the chip shows "…" and "—" instead of a handle and cash.
    val p = model.player
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Chip(onEstate) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Dot(Tone.mine, 8.dp)
                T(p?.handle ?: "…", Strong, Modifier.padding(start = 6.dp), maxLines = 1)
            }
            T(p?.cash?.let { moneyShort(it) } ?: "—", Type.label)
        }
        Spacer(Modifier.width(8.dp))
        Chip(onCity) {
            T(tr("City", "Oraș", "Город"), Strong)
            T(model.city?.percentBuilt?.let { percent(it) } ?: "—", Type.label)
        }
        Spacer(Modifier.weight(1f))
        // The glyph-only button gets a spoken name through described.
        RoundGlyph(onLocate, Modifier.described(tr("My location", "Locația mea", "Моё местоположение"))) { locateButtonContent() }
    }
}

/** Names a glyph-only button for accessibility services (and for tests). */
private fun Modifier.described(text: String) = semantics { contentDescription = text }

@Composable
private fun Chip(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Lifted after pressable, as in RoundGlyph, so the face shrinks with the press.
    Column(
        Modifier
            .pressable(onClick = onClick)
            .lifted(SheetShape)
            .padding(horizontal = 16.dp, vertical = 7.dp),
    ) { content() }
}

@Composable
private fun Sheet(b: Building, handle: CityMapHandle, onClose: () -> Unit, onScan: () -> Unit) {
    // Measured by onSizeChanged before the 8 dp margin is applied, so the height passed to reveal
    // includes that margin.
    var sheetPx by remember { mutableIntStateOf(0) }
    // Before the first measure the height is unknown, so a typical sheet height stands in.
    val guessPx = with(LocalDensity.current) { 380.dp.toPx() }
    // Keyed on b.id, so it runs when another building is selected, not when the sheet resizes.
    // Moving between buildings keeps the Sheet composed, so the previous sheet's height is used.
    // After a deselect the Sheet leaves composition, sheetPx starts again at 0, and the guess is
    // used.
    LaunchedEffect(b.id) { handle.reveal(b.lat, b.lon, (if (sheetPx > 0) sheetPx.toFloat() else guessPx).toDouble()) }

    // The top padding keeps the sheet off the top bar; a long sheet scrolls its middle instead.
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 76.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { sheetPx = it.height }
                .padding(8.dp)
                .lifted(SheetShape)
                // Taps on the sheet must not fall through to the map, where they would clear it.
                .solid()
                .navigationBarsPadding()
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val kind = if (b.levels > 0) "${b.kindLabel}  ·  ${floorsN(b.levels)}" else b.kindLabel
                T(kind, Type.label, Modifier.weight(1f))
                RoundGlyph(onClose, Modifier.described(tr("Back", "Înapoi", "Назад"))) { sheetBackButtonContent() }
            }
            // weight(1f, fill = false) lets the middle shrink only when the sheet would outgrow
            // the box, so the header row and the Scan button stay on screen while the rest
            // scrolls.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                T(b.title, Type.display, Modifier.padding(top = 4.dp), maxLines = 2)
                Row(Modifier.fillMaxWidth().padding(top = 14.dp)) {
                    Stat(tr("Value", "Valoare", "Стоимость"), money(b.value), Modifier.weight(1f))
                    Stat(tr("Rent per hour", "Chirie pe oră", "Аренда в час"), money(b.rentPerHour), Modifier.weight(1f))
                }
                Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    val o = b.owner
                    if (o == null) T(tr("Free", "Liberă", "Свободно"), Strong, color = Tone.ink2)
                    else {
                        Dot(parseColor(o.color), 10.dp)
                        // If the team matches no known sector, only the owner's handle shows.
                        val sector = Teams.of(b.team)?.name
                        T(if (sector != null) "${o.handle}  ·  $sector" else o.handle, Strong, Modifier.padding(start = 8.dp))
                    }
                }
                // The shield line shows only while time remains; span formats what is left.
                val shield = b.shieldLeftMs()
                if (shield > 0) {
                    val left = span(shield)
                    T(tr("Shielded for $left", "Protejată încă $left", "Под защитой ещё $left"), Type.label, Modifier.padding(top = 8.dp))
                }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(tr("Freshness", "Prospețime", "Свежесть"), Type.label, Modifier.padding(end = 10.dp))
                    // The freshness meter uses the player's own colour on their buildings and lime
                    // on all others.
                    Meter(b.freshness, if (b.isMine) Tone.mine else Tone.lime, Modifier.weight(1f))
                }
                if (b.hasModel) {
                    val pts = pointsN(b.modelPoints)
                    T(tr("3D model: $pts", "Model 3D: $pts", "3D-модель: $pts"), Type.label, Modifier.padding(top = 8.dp))
                }
            }
            // onScan is Home's distance check, not the scan itself.
            Action(tr("Scan", "Scanează", "Сканировать"), Modifier.padding(top = 16.dp), onClick = onScan)
        }
    }
}

@Composable
private fun Losses(losses: List<FeedItem>, onOk: () -> Unit) {
    // The same 76 dp top offset as the sheet, so the card starts below the top bar.
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 76.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .lifted(SheetShape)
                .solid()
                .padding(20.dp),
        ) {
            T(tr("WHILE YOU WERE AWAY", "CÂT AI LIPSIT", "ПОКА ВАС НЕ БЫЛО"), Type.micro)
            // The list is capped at 200 dp and scrolls, so the OK button stays reachable however
            // many losses there are.
            Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                for (f in losses) T(lossLine(f), Type.body, Modifier.padding(top = 10.dp))
            }
            Action(tr("OK", "OK", "ОК"), Modifier.padding(top = 16.dp), onClick = onOk)
        }
    }
}

/** A loss in the feed's takeover wording, seen from the victim's side. */
private fun lossLine(f: FeedItem) =
    tr("${f.actor} took ${f.title} from you", "${f.actor} a luat ${f.title} de la tine", "${f.actor} забирает ${f.title} у вас")
