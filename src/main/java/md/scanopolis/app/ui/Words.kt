package md.scanopolis.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The chosen language, kept in shared preferences.
 * Compose state: change the language, the whole interface is recomposed.
 */
internal object Words {
    var lang: Lang by mutableStateOf(Lang.RU)
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences("scanopolis", Context.MODE_PRIVATE)
            .getString("lang", null)
        // An absent or unrecognised saved code falls back to RU.
        lang = Lang.entries.firstOrNull { it.code == saved } ?: Lang.RU
    }

    fun choose(context: Context, selected: Lang) {
        // apply() writes in the background; state changes first so the interface recomposes at
        // once.
        lang = selected
        context.getSharedPreferences("scanopolis", Context.MODE_PRIVATE)
            .edit().putString("lang", selected.code).apply()
    }
}
