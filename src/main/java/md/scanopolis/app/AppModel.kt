package md.scanopolis.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import md.scanopolis.app.data.Api
import md.scanopolis.app.data.ApiError
import md.scanopolis.app.data.Building
import md.scanopolis.app.data.City
import md.scanopolis.app.data.FeedItem
import md.scanopolis.app.data.Player
import md.scanopolis.app.ui.money
import md.scanopolis.app.ui.tr
import md.scanopolis.app.ui.Teams
import md.scanopolis.app.ui.Tone
import md.scanopolis.app.ui.Words

class AppModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("scanopolis", Context.MODE_PRIVATE)
    val api = Api(BuildConfig.API_URL)

    var hasSession by mutableStateOf(prefs.contains("token"))
        private set
    var player by mutableStateOf<Player?>(null)
        private set
    var selected by mutableStateOf<Building?>(null)
        private set
    var city by mutableStateOf<City?>(null)
        private set
    /// Losses fetched while the player has unseen ones; cleared on acknowledgement.
    var losses by mutableStateOf<List<FeedItem>>(emptyList())
        private set
    var notice by mutableStateOf<String?>(null)
    /**
     * Only ever increases. It is bumped on a team change, a completed scan and a longer loss log.
     */
    var cityEpoch by mutableIntStateOf(0)
        private set

    init {
        Words.load(app)
        api.token = prefs.getString("token", null)
        if (hasSession) refresh()
    }

    /**
     * Generated once and stored, so later registrations from this install send the same id.
     */
    private fun deviceId(): String =
        prefs.getString("device", null) ?: java.util.UUID.randomUUID().toString()
            .also { prefs.edit().putString("device", it).apply() }

    private fun adopt(p: Player) {
        player = p
        // Falls back to lime when the team is unknown.
        Tone.mine = Teams.of(p.team)?.color ?: Tone.lime
    }

    /// Reloads the player, the city and, when owed, the loss log.
    fun refresh(): Job = viewModelScope.launch {
        try {
            val p = api.me()
            adopt(p)
            city = api.city()

            // The log is fetched only while the player has unseen losses. The
            // epoch advances only when the fetch returns more than is already
            // shown, never on a plain reload.
            val fetched = if (p.unseenLosses > 0) api.losses() else emptyList()
            // With 2 losses shown, a fetch of 3 advances the epoch; a fetch of 2, or 0 when
            // nothing is unseen, does not, and 0 also empties the list.
            if (fetched.size > losses.size) cityEpoch++
            losses = fetched
        } catch (e: ApiError) {
            // Only these two codes end the session; any other error becomes a notice.
            if (e.code == "http_401" || e.code == "unauthorized") signOut()
            else notice = e.message
        }
    }

    private fun signOut() {
        prefs.edit().remove("token").apply()
        api.token = null
        hasSession = false
        player = null
    }

    fun register(handle: String, team: String, onDone: (String?) -> Unit) = viewModelScope.launch {
        try {
            val (token, p) = api.register(deviceId(), handle, team)
            // The token is stored first, so the next launch restores the session through
            // `hasSession`.
            prefs.edit().putString("token", token).apply()
            api.token = token
            adopt(p)
            hasSession = true
            // The caller is told of success before the full reload, which runs as its own job.
            onDone(null)
            refresh()
        } catch (e: ApiError) {
            onDone(if (e.code == "handle_taken") tr(
                "That name already belongs to someone.",
                "Numele acesta e deja luat.",
                "Это имя уже занято."
            ) else e.message)
        }
    }

    fun joinTeam(team: String) = viewModelScope.launch {
        try {
            adopt(api.setTeam(team))
            cityEpoch++
            refresh()
        } catch (e: ApiError) {
            notice = e.message
        }
    }

    private var selectJob: Job? = null

    fun select(id: Long?) {
        // Each selection fetches the building and writes it to a single, shared
        // `selected`. A new selection cancels the previous fetch, so only the
        // newest selection may write.
        selectJob?.cancel()
        // The old fetch is cancelled first, so a late result cannot bring back a building after
        // the selection was cleared.
        if (id == null) { selected = null; return }
        selectJob = viewModelScope.launch {
            try { selected = api.building(id) } catch (e: ApiError) { notice = e.message }
        }
    }

    fun collect() = viewModelScope.launch {
        try {
            val (got, p) = api.collect()
            adopt(p)
            // A collection of zero shows no notice.
            if (got > 0) notice = tr(
                "Rent collected  +${money(got)}",
                "Chirie încasată  +${money(got)}",
                "Аренда собрана  +${money(got)}"
            )
        } catch (e: ApiError) {
            notice = e.message
        }
    }

    /// Clears the loss notice locally at once, then tells the server the feed was seen.
    fun acknowledgeLosses() = viewModelScope.launch {
        // Cleared before the network call, so the notice goes away even if the acknowledgement
        // fails.
        losses = emptyList()
        try {
            api.feedSeen()
        } catch (e: ApiError) {
            // Best effort; a failed acknowledgement is ignored.
        }
    }

    fun onScanCompleted(p: Player, b: Building) {
        adopt(p)
        selected = b
        cityEpoch++
        refresh()
    }
}
