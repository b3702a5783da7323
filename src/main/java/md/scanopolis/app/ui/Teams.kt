/*
 * Keeps a fixed list of five teams, each with a key, a colour, and name and motto lists given in
 * English, Romanian and Russian order, which Team reads by index through tr. Lookup by key does a
 * linear scan for an exact match, so a null or unknown key returns null and a duplicated key would
 * resolve to the earlier entry.
 */
package md.scanopolis.app.ui

import androidx.compose.ui.graphics.Color

/** The teams, one per sector of the city. */
internal object Teams {
    /**
     * Every name and motto list must hold at least three entries, because Team reads indices 0 to
     * 2 and would throw otherwise.
     */
    val all: List<Team> = listOf(
        Team("centru", Color(0xFFFF4D4D), listOf("Centru", "Centru", "Центр"),
            listOf("The old centre. Ministries, theatres, the cathedral.",
                "Centrul vechi. Ministere, teatre, catedrala.",
                "Старый центр. Министерства, театры, собор.")),
        Team("botanica", Color(0xFF3DDC84), listOf("Botanica", "Botanica", "Ботаника"),
            listOf("South. The biggest sector, the lakes, the airport road.",
                "Sudul. Cel mai mare sector, lacurile, drumul spre aeroport.",
                "Юг. Самый большой сектор, озёра, дорога в аэропорт.")),
        Team("riscani", Color(0xFF4DA3FF), listOf("Rîșcani", "Rîșcani", "Рышкановка"),
            listOf("North. The river valley and the long boulevards.",
                "Nordul. Valea râului și bulevardele lungi.",
                "Север. Долина реки и длинные бульвары.")),
        Team("buiucani", Color(0xFFFFB020), listOf("Buiucani", "Buiucani", "Буюканы"),
            listOf("West. Parks, embassies, the old film studio.",
                "Vestul. Parcuri, ambasade, vechiul studio de film.",
                "Запад. Парки, посольства, старая киностудия.")),
        Team("ciocana", Color(0xFFB46CFF), listOf("Ciocana", "Ciocana", "Чеканы"),
            listOf("East. The youngest sector, tower blocks on the hill.",
                "Estul. Cel mai tânăr sector, blocuri pe deal.",
                "Восток. Самый молодой сектор, высотки на холме.")),
    )

    /** A team by key; null if unknown. */
    fun of(key: String?): Team? = all.firstOrNull { it.key == key }
}
