/*
 * Builds the full-screen Compose panels of the game: the player's estate, the city's sector
 * standings with a claim feed and leaderboard, a sector picker, and a two-step onboarding flow.
 * EstatePanel and CityPanel keep their fetched lists in remembered local state, load them from
 * model.api inside a LaunchedEffect after calling model.refresh(), and read player or city figures
 * straight from the model. Both wrap their content in PanelFrame, which supplies the title row and
 * the back control. Onboarding first collects a name, then shows TeamPicker and passes the trimmed
 * name and the chosen sector key to model.register. Fetch errors in the panels go to model.notice,
 * except feed poll errors, which are ignored.
 */
package md.scanopolis.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import md.scanopolis.app.AppModel
import md.scanopolis.app.data.ApiError
import md.scanopolis.app.data.Building
import md.scanopolis.app.data.FeedItem
import md.scanopolis.app.data.RankRow
import md.scanopolis.app.data.SetRow

/**
 * Body text at weight 600, used for emphasised names and figures throughout; internal so other
 * files in the module can reuse it.
 */
internal val Strong = Type.body.copy(fontWeight = FontWeight(600))

/* ───────────────────────── panel frame ───────────────────────── */

@Composable
private fun PanelFrame(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Fills the screen with the ground colour and pads only for the status bar, so the title row
    // clears it; the lists inside add their own bottom content padding, because no navigation-bar
    // padding is applied here.
    Column(
        Modifier
            .fillMaxSize()
            .background(Tone.ground)
            .solid()
            .statusBarsPadding(),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back control only calls onClose; removing the panel is left to the caller.
            RoundGlyph(onClose) { G.Back() }
            T(title, Strong, Modifier.padding(start = 14.dp))
        }
        content()
    }
}

/**
 * top is taken in dp; every call in this file uses the default of 36.
 */
@Composable
fun Heading(text: String, top: Int = 36) {
    T(text, Type.micro, Modifier.padding(top = top.dp, bottom = 10.dp))
}

/**
 * A full-width 1dp divider in the line tone.
 */
@Composable
private fun Rule() = Box(Modifier.fillMaxWidth().height(1.dp).background(Tone.line))

/* ───────────────────────── ESTATE ───────────────────────── */

@Composable
fun EstatePanel(model: AppModel, onClose: () -> Unit, onOpen: (Long, Double, Double) -> Unit) {
    // null means "not loaded yet", which is different from an empty list, so the buildings section
    // can show "Loading…" until the first result or failure arrives.
    var list by remember { mutableStateOf<List<Building>?>(null) }
    // Starts empty rather than null, so the sets section stays hidden both while loading and when
    // the player has no sets.
    var sets by remember { mutableStateOf<List<SetRow>>(emptyList()) }
    // Runs once each time the panel enters composition. Properties load before sets, so a failure
    // in properties leaves sets empty. The list is then set to empty so the panel shows "Nothing
    // yet." rather than staying on "Loading…". If only sets fails, the loaded list is kept.
    LaunchedEffect(Unit) {
        model.refresh()
        try {
            list = model.api.properties()
            sets = model.api.sets()
        } catch (e: ApiError) {
            model.notice = e.message
            list = list ?: emptyList()
        }
    }

    // p is null until the model has a player; every figure below then falls back to an em dash.
    val p = model.player
    PanelFrame(tr("Estate", "Avere", "Владения"), onClose) {
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 48.dp)) {
            item {
                T(tr("Net worth", "Avere netă", "Состояние"), Type.label)
                T(p?.netWorth?.let { money(it) } ?: "—", Type.hero, Modifier.padding(top = 4.dp))

                Row(Modifier.fillMaxWidth().padding(top = 26.dp), verticalAlignment = Alignment.Top) {
                    // Cash uses the short money format and rent the full one; the buildings column
                    // gets weight 0.7, so it is narrower than the other two.
                    Stat(tr("Cash", "Numerar", "Наличные"), p?.cash?.let { moneyShort(it) } ?: "—", Modifier.weight(1f))
                    Stat(tr("Rent per hour", "Chirie pe oră", "Аренда в час"), p?.rentPerHour?.let { money(it) } ?: "—", Modifier.weight(1f))
                    Stat(tr("Buildings", "Clădiri", "Здания"), p?.propertyCount?.toString() ?: "—", Modifier.weight(0.7f))
                }

                // The collect action appears only once the player is known and has rent waiting;
                // tapping it calls model.collect() and does not reload the lists held by this
                // panel.
                if (p != null && p.uncollectedRent > 0L) {
                    Action(
                        tr(
                            "Collect  +${money(p.uncollectedRent)}",
                            "Încasează  +${money(p.uncollectedRent)}",
                            "Собрать  +${money(p.uncollectedRent)}",
                        ),
                        Modifier.padding(top = 24.dp),
                    ) { model.collect() }
                }
            }

            if (sets.isNotEmpty()) {
                item(content = setsHeadingItem)
                // Lazy keys must be unique across the whole list; the "s" prefix keeps set keys
                // apart from other string keys, while building rows use their Long id.
                items(sets, key = { "s" + it.key }) { s ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(s.label, Strong, Modifier.weight(1f))
                        // The multiplier is printed with its default string form after the "×"
                        // sign.
                        T("×${s.rentMult}", Strong, color = Tone.lime)
                    }
                }
            }

            item {
                Heading(tr("YOUR BUILDINGS", "CLĂDIRILE TALE", "ВАШИ ЗДАНИЯ"))
            }
            // Copied into a local because a delegated var cannot be smart-cast, which is needed
            // for the null and empty checks below.
            val rows = list
            // There are three states: null shows the loading line, empty shows the shared "nothing
            // yet" item, and anything else shows one tappable row per building.
            if (rows == null) item {
                T(tr("Loading…", "Se încarcă…", "Загрузка…"), Type.body, color = Tone.ink3)
            } else if (rows.isEmpty()) {
                item(content = nothingYetItem)
            } else {
                items(rows, key = { it.id }) { b ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .pressable { onOpen(b.id, b.lat, b.lon) }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        T(b.title, Type.body, Modifier.weight(1f))
                        T(moneyShort(b.value), Type.label, color = Tone.ink2)
                    }
                }
            }
            // The language item and a spacer always close the list, whatever state the buildings
            // are in.
            item(content = languageItem)
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/* ───────────────────────── CITY ───────────────────────── */

@Composable
fun CityPanel(model: AppModel, onClose: () -> Unit, onOpen: (Long, Double, Double) -> Unit) {
    var feed by remember { mutableStateOf<List<FeedItem>>(emptyList()) }
    var ranks by remember { mutableStateOf<List<RankRow>>(emptyList()) }
    // The relative times below are computed against this value, which changes only on each poll,
    // so "ago" and "ends in" labels move in 20-second steps.
    var now by remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        model.refresh()
        try {
            // The leaderboard is fetched only if the feed succeeds. The polling loop refetches
            // only the feed, so after a feed failure the leaderboard stays empty until the panel
            // is reopened.
            feed = model.api.feed()
            ranks = model.api.leaderboard()
        } catch (e: ApiError) {
            model.notice = e.message
        }
        // Refresh the clock and the feed every 20 seconds.
        while (true) {
            // delay is cancellable, so the loop ends when the panel leaves composition and the
            // effect's coroutine is cancelled.
            delay(20000)
            now = Instant.now()
            try {
                feed = model.api.feed()
            } catch (e: ApiError) {
                // Keep the last feed until the next poll.
            }
        }
    }

    // The city summary is null until the model has loaded it; the season section is skipped
    // entirely in that case.
    val c = model.city
    PanelFrame(tr("City", "Oraș", "Город"), onClose) {
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 48.dp)) {
            item {
                T(tr("Chișinău is", "Chișinău e construit în proporție de", "Кишинёв построен на"), Type.label)
                val pct = c?.percentBuilt?.let { percent(it) } ?: "—"
                // The Romanian and Russian labels above already carry the word for "built", so
                // only the English hero line appends it.
                T(tr("$pct built", "$pct", "$pct"), Type.hero, Modifier.padding(top = 4.dp))
                // A single space stands in when the city is not loaded, so the line keeps its
                // height and the layout doesn't jump.
                T(
                    c?.let { tr("${money(it.built)} of ${money(it.total)} buildings scanned by ${playersN(it.players)}",
                        "${money(it.built)} din ${money(it.total)} clădiri scanate · ${playersN(it.players)}",
                        "Отсканировано ${money(it.built)} из ${money(it.total)} зданий · ${playersN(it.players)}") } ?: " ",
                    Type.body, Modifier.padding(top = 10.dp), Tone.ink2,
                )
            }

            if (c != null) {
                item {
                    SpreadRow(Modifier.padding(top = 36.dp, bottom = 12.dp)) {
                        T(
                            tr(
                                "SECTOR WAR  ·  SEASON ${c.seasonNumber}",
                                "RĂZBOIUL SECTOARELOR  ·  SEZONUL ${c.seasonNumber}",
                                "ВОЙНА СЕКТОРОВ  ·  СЕЗОН ${c.seasonNumber}",
                            ),
                            Type.micro,
                        )
                        c.seasonEndsAt?.let { ends ->
                            val left = span((ends.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0L))
                            T(tr("ends in $left", "se încheie în $left", "до конца $left"), Type.micro, color = Tone.ink)
                        }
                    }
                    // Share of each sector as one bar.
                    Row(Modifier.fillMaxWidth().height(14.dp).clip(Capsule).background(Tone.wash)) {
                        // Compose's weight must be positive, so zero shares are dropped. Weights
                        // are relative: shares 0.5, 0.3 and 0 give two segments in a 5:3 ratio
                        // that together fill the whole bar. The wash background shows only when no
                        // sector has points.
                        for (sec in c.sectors.filter { it.share > 0f }) {
                            Box(Modifier.weight(sec.share).height(14.dp).background(parseColor(sec.color)))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                // The list rows include sectors with zero share, even though the bar above omits
                // them.
                items(c.sectors, key = { "t" + it.key }) { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        Dot(parseColor(s.color), 10.dp)
                        T(s.name, Strong, Modifier.padding(start = 10.dp).weight(1f))
                        T(money(s.seasonPoints), Strong)
                    }
                }
                item(content = sectorPointsRulesItem)
                item { Rule() }
            }

            item {
                Heading(tr("WHO IS CLAIMING WHAT", "CINE CE REVENDICĂ", "КТО ЧТО ЗАНИМАЕТ"))
            }
            // Only the placeholder shows when the feed is empty; the items call below then adds
            // nothing.
            if (feed.isEmpty()) item {
                T(tr("Nothing claimed yet.", "Nimic revendicat încă.", "Пока ничего не занято."), Type.body, color = Tone.ink3)
            }
            // Shows at most the first 15 feed entries, in the order the API returned them.
            items(feed.take(15), key = { "f" + it.id }) { f ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable { onOpen(f.buildingId, f.lat, f.lon) }
                        .padding(vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(feedLine(f), Type.body, Modifier.weight(1f))
                    f.at?.let { at ->
                        T(span((now.toEpochMilli() - at.toEpochMilli()).coerceAtLeast(0L)), Type.label, Modifier.padding(start = 8.dp), Tone.ink3)
                    }
                }
            }

            item { Heading(tr("LEADERBOARD", "CLASAMENT", "РЕЙТИНГ")) }
            // Shows the top 20 rows as returned; the property count is formatted with money() for
            // its digit grouping.
            items(ranks.take(20), key = { "r" + it.id }) { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Dot(parseColor(r.color), 8.dp)
                    T(r.handle, Strong, Modifier.padding(start = 8.dp).weight(1f))
                    T(money(r.propertyCount), Strong)
                }
            }
        }
    }
}

/**
 * Picks the sentence from two flags and the kind. isMine selects the "You" forms. hitsMe replaces
 * the victim with "you". Any kind other than takeover, pioneer or refresh reads as a claim. For
 * example, isMine false, hitsMe true and kind "takeover" gives "$a took $t from you".
 */
private fun feedLine(f: FeedItem): String {
    val a = f.actor
    val t = f.title
    // The elvis operator applies only to the else branch: a missing victim becomes "someone" only
    // when hitsMe is false.
    val from = if (f.hitsMe) tr("you", "tine", "вас") else f.victim ?: tr("someone", "cineva", "кого-то")
    return if (f.isMine) {
        when (f.kind) {
            "takeover" -> tr("You took $t from $from", "Ai luat $t de la $from", "Вы забрали $t у $from")
            "pioneer" -> tr("You built $t", "Ai construit $t", "Вы построили $t")
            "refresh" -> tr("You rescanned $t", "Ai rescanat $t", "Вы пересканировали $t")
            else -> tr("You claimed $t", "Ai revendicat $t", "Вы заняли $t")
        }
    } else {
        when (f.kind) {
            "takeover" -> tr("$a took $t from $from", "$a a luat $t de la $from", "$a забирает $t у $from")
            "pioneer" -> tr("$a built $t", "$a a construit $t", "$a строит $t")
            "refresh" -> tr("$a rescanned $t", "$a a rescanat $t", "$a пересканирует $t")
            else -> tr("$a claimed $t", "$a a revendicat $t", "$a занимает $t")
        }
    }
}

/* ───────────────────────── TEAM PICKER ───────────────────────── */

@Composable
fun TeamPicker(modifier: Modifier = Modifier, onPick: (String) -> Unit) {
    // The selected sector key is held only here, so it resets to null whenever the picker leaves
    // composition.
    var pick by remember { mutableStateOf<String?>(null) }
    Column(modifier) {
        T(tr("Pick your\nsector.", "Alege-ți\nsectorul.", "Выберите\nсектор."), Type.hero)
        T(tr(
            "Every building you scan lights up in its colour. Each week the sector with the most points wins the season. You can't change sides.",
            "Fiecare clădire scanată de tine se aprinde în culoarea lui. În fiecare săptămână, sectorul cu cele mai multe puncte câștigă sezonul. Nu poți schimba tabăra.",
            "Каждое отсканированное вами здание загорается его цветом. Каждую неделю сезон выигрывает сектор с наибольшим числом очков. Сменить сторону нельзя."),
            Type.body, Modifier.padding(top = 14.dp, end = 12.dp, bottom = 22.dp), Tone.ink2)

        // The selected row is filled and outlined in its team colour, with its dot and text
        // switched to the ground colour for contrast; other rows stay on stone with a
        // line-coloured border.
        for (t in Teams.all) {
            val sel = pick == t.key
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .pressable { pick = t.key }
                    .background(if (sel) t.color else Tone.stone, RoundedCornerShape(18.dp))
                    .border(1.dp, if (sel) t.color else Tone.line, RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Dot(if (sel) Tone.ground else t.color, 12.dp)
                Column(Modifier.padding(start = 14.dp)) {
                    T(t.name, Strong, color = if (sel) Tone.ground else Tone.ink)
                    T(t.line, Type.label, color = if (sel) Color(0xB307090C) else Tone.ink2, maxLines = 1)
                }
            }
        }
        // This weighted spacer pushes the action to the bottom and needs a bounded height from the
        // caller; Onboarding provides one with weight(1f).
        Spacer(Modifier.weight(1f))
        // The action is enabled and tinted only when Teams.of finds a team for the current pick;
        // otherwise it shows "Choose a sector" in lime.
        val t = Teams.of(pick)
        Action(
            if (t != null) tr("Fight for ${t.name}", "Luptă pentru ${t.name}", "В бой за сектор ${t.name}") else tr("Choose a sector", "Alege un sector", "Выберите сектор"),
            Modifier.padding(top = 16.dp),
            enabled = t != null, fill = t?.color ?: Tone.lime,
        ) { pick?.let(onPick) }
    }
}

/* ───────────────────────── ONBOARDING ───────────────────────── */

@Composable
fun Onboarding(model: AppModel) {
    var name by remember { mutableStateOf("") }
    var named by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Validity is checked on the trimmed name. Input is already capped at 20 raw characters, so
    // the upper bound only matters after trimming: "  a " trims to 1 character and is invalid,
    // while a 20-character entry with a leading space trims to 19 and passes.
    val valid = name.trim().length in 2..20

    Column(
        Modifier
            .fillMaxSize()
            .background(Tone.ground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(24.dp),
    ) {
        SpreadRow {
            // The step counter follows named: 1 / 2 for the name, 2 / 2 for the sector.
            T("SCANOPOLIS  ·  " + (if (named) "2 / 2" else "1 / 2"), Type.micro, color = Tone.ink)
            LangSwitch()
        }
        Spacer(Modifier.height(28.dp))

        if (named) {
            // weight(1f) hands TeamPicker the remaining height, so its own spacer can push its
            // action to the bottom.
            TeamPicker(Modifier.weight(1f)) { team ->
                if (!busy) {
                    // busy ignores further picks while registration is pending. The callback
                    // receives an error message or null; on an error the message is kept and the
                    // flow returns to the name step, with the typed name preserved.
                    busy = true
                    model.register(name.trim(), team) { e ->
                        busy = false
                        if (e != null) {
                            error = e
                            named = false
                        }
                    }
                }
            }
        } else {
            // Keyed on Unit but inside this branch, so it runs again each time the name step
            // re-enters composition, for example after a failed registration, and refocuses the
            // field.
            LaunchedEffect(Unit) { focus.requestFocus() }
            Spacer(Modifier.weight(1f))
            T(tr("Chișinău\nisn't built yet.", "Chișinău\nîncă nu e construit.", "Кишинёв\nещё не построен."), Type.hero)
            T(tr(
                "On this map the city is only an outline. A building becomes real when someone scans it from the street. Scan it and it's yours, until somebody brings a newer scan.",
                "Pe această hartă orașul e doar un contur. O clădire devine reală când cineva o scanează din stradă. Scaneaz-o și e a ta, până când altcineva aduce o scanare mai nouă.",
                "На этой карте город — пока только контур. Здание становится настоящим, когда кто-то сканирует его с улицы. Отсканируйте, и оно ваше, пока кто-то не принесёт скан свежее."),
                Type.body, Modifier.padding(top = 16.dp, end = 12.dp), Tone.ink2)
            Spacer(Modifier.height(32.dp))
            T(tr("Name on the deeds", "Numele tău de jucător", "Ваше имя в игре"), Type.label)
            BasicTextField(
                value = name,
                onValueChange = { name = it.take(20); error = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .focusRequester(focus),
                textStyle = Type.title,
                cursorBrush = SolidColor(Tone.lime),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (valid) named = true }),
                singleLine = true,
                decorationBox = { inner ->
                    Box {
                        // The placeholder shows only while the field is empty; inner() is drawn
                        // after it, so the cursor and text sit on top.
                        if (name.isEmpty()) {
                            T(tr("your name", "numele tău", "ваше имя"), Type.title, color = Tone.ink3)
                        }
                        inner()
                    }
                },
            )
            // The underline turns to the alert colour while an error is set.
            Box(Modifier.fillMaxWidth().padding(top = 10.dp).height(1.5.dp).background(if (error != null) Tone.alert else Tone.ink))
            // A single space reserves the error line's height, so the layout doesn't shift when an
            // error appears.
            T(error ?: " ", Type.label, Modifier.padding(top = 8.dp), Tone.alert)
            Spacer(Modifier.height(20.dp))
            Action(tr("Next", "Mai departe", "Далее"), enabled = valid) { named = true }
        }
    }
}
