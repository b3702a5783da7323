package md.scanopolis.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Supported languages: Russian, Romanian, English. */
enum class Lang(val code: String, val label: String) {
    /**
     * Each entry has a lowercase code and an uppercase label; declaration order sets values()
     * order.
     */
    RU("ru", "RU"), RO("ro", "RO"), EN("en", "EN")
}

/**
 * Language selection and the text the app composes itself: set names,
 * set event lines, counted phrases and building-kind names.
 *
 * All of it is plain strings chosen by the current language.
 */

fun tr(en: String, ro: String, ru: String) = when (Words.lang) {
    // This is an exhaustive `when` with no else, so a new Lang entry will not compile until every
    // call handles it.
    Lang.EN -> en
    Lang.RO -> ro
    Lang.RU -> ru
}

/** "N word" with the form each language needs: en singular/plural;
 *  ro 1 / 0 and 1..19 (mod 100) / the "de" form; ru 1 / few / many. */
private fun counted(n: Int, shown: String, en1: String, enN: String,
                    ro1: String, roFew: String, roMany: String,
                    ru1: String, ruFew: String, ruMany: String): String = when (Words.lang) {
    // Zero takes the plural in English, as in "0 buildings".
    Lang.EN -> "$shown ${if (n == 1) en1 else enN}"
    // Romanian takes the "de" form from 20 up within each hundred: 5 gives "5 clădiri", 20 gives
    // "20 de clădiri", 101 gives "101 clădiri".
    Lang.RO -> "$shown ${when {
        n == 1 -> ro1
        n == 0 || n % 100 in 1..19 -> roFew
        else -> roMany
    }}"
    // Russian picks the form from the last digits: 21 gives "21 здание", 22 gives "22 здания", and
    // 11, 12 and 25 take the many form.
    Lang.RU -> "$shown ${when {
        n % 10 == 1 && n % 100 != 11 -> ru1
        n % 10 in 2..4 && n % 100 !in 12..14 -> ruFew
        else -> ruMany
    }}"
}

/** "N building(s)". */
fun buildingsN(n: Int) = counted(
    n, "$n",
    en1 = "building", enN = "buildings",
    ro1 = "clădire", roFew = "clădiri", roMany = "de clădiri",
    ru1 = "здание", ruFew = "здания", ruMany = "зданий")

/** "N player(s)". */
fun playersN(n: Int) = counted(
    n, "$n",
    en1 = "player", enN = "players",
    ro1 = "jucător", roFew = "jucători", roMany = "de jucători",
    ru1 = "игрок", ruFew = "игрока", ruMany = "игроков")

/** "N floor(s)". */
fun floorsN(n: Int) = counted(
    n, "$n",
    en1 = "floor", enN = "floors",
    ro1 = "etaj", roFew = "etaje", roMany = "de etaje",
    ru1 = "этаж", ruFew = "этажа", ruMany = "этажей")

/** "N point(s)". */
fun pointsN(n: Int) = counted(
    n, money(n),
    en1 = "point", enN = "points",
    ro1 = "punct", roFew = "puncte", roMany = "de puncte",
    ru1 = "точка", ruFew = "точки", ruMany = "точек")

/** "N view(s)". */
fun viewsN(n: Int) = counted(
    n, "$n",
    en1 = "view", enN = "views",
    ro1 = "cadru", roFew = "cadre", roMany = "de cadre",
    ru1 = "кадр", ruFew = "кадра", ruMany = "кадров")

/**
 * A catalogue kind shown as a category name, with a humanising fallback
 * for unknown keys.
 */
fun kindName(kind: String?): String = when (kind) {
    "apartments", "dormitory", "residential" ->
        tr("Apartment block", "Bloc de locuit", "Жилой дом")
    "detached", "house", "semidetached_house", "terrace" ->
        tr("House", "Casă", "Дом")
    "civic", "public", "government" ->
        tr("Public building", "Instituție publică", "Госучреждение")
    "retail", "commercial", "kiosk" -> tr("Commercial", "Comercial", "Торговое здание")
    "supermarket" -> tr("Commercial", "Comercial", "Торговое здание")
    "office" -> tr("Offices", "Birouri", "Офисы")
    "hotel" -> tr("Hotel", "Hotel", "Отель")
    "school" -> tr("School", "Școală", "Школа")
    "kindergarten" -> tr("Kindergarten", "Grădiniță", "Детский сад")
    "college", "university" -> tr("University", "Universitate", "Университет")
    "hospital" -> tr("Hospital", "Spital", "Больница")
    "cathedral" -> tr("Cathedral", "Catedrală", "Собор")
    "chapel", "church" -> tr("Church", "Biserică", "Церковь")
    "warehouse", "industrial" -> tr("Industrial", "Industrial", "Промышленное здание")
    "train_station", "transportation" -> tr("Station", "Gară", "Вокзал")
    "garage", "garages", "carport" -> tr("Garage", "Garaj", "Гараж")
    "hut", "roof", "service", "shed" ->
        tr("Outbuilding", "Anexă", "Постройка")
    // Keys not listed above are humanised: "bus_stop" becomes "Bus stop".
    null, "yes", "" -> tr("Building", "Clădire", "Здание")
    else -> kind.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Names of the known sets, keyed by registry id. */
private val collections = mapOf(
    "churches" to Triple("Churches", "Biserici", "Церкви"),
    "theatres" to Triple("Theatres", "Teatre", "Театры"),
    "universities" to Triple("Universities", "Universități", "Университеты"),
    "schools" to Triple("Schools", "Școli", "Школы"),
    "hotels" to Triple("Hotels", "Hoteluri", "Отели"),
    "hospitals" to Triple("Hospitals", "Spitale", "Больницы"),
    "government" to Triple("Government", "Instituții publice", "Госучреждения"),
    "stations" to Triple("Stations", "Gări", "Вокзалы"))

/** Title of a set where a known name exists. The id may carry the
 *  `collection:` prefix or be bare; failing that the title itself is
 *  tried. Unknown sets pass through untouched. */
fun setTitle(key: String?, title: String): String {
    val id = key?.removePrefix("collection:")
    // With a null key the lookup by id cannot hit a known set, so the lowercased title decides.
    // For example, "Churches" still translates.
    val known = collections[id ?: ""] ?: collections[title.lowercase()] ?: return title
    val (en, ro, ru) = known
    return tr(en, ro, ru)
}

/** "title: N buildings · rent ×X" in the current language; other
 *  messages are shown as they are. */
fun setEventLine(title: String, message: String): String {
    // The pattern may match inside a longer message, and then any text around it is dropped. The
    // title is looked up by name only, since no key is passed.
    val m = setMessage.find(message) ?: return "${setTitle(null, title)}: $message"
    val says = m.groupValues[1].toInt().let { n ->
        "${buildingsN(n)} · ${tr("rent", "chirie", "аренда")}" +
            " ×${m.groupValues[2]}"
    }
    return "${setTitle(null, title)}: $says"
}

/**
 * Only the English wording is recognised. The count must be digits, and the rate may be digits and
 * dots, as in "1.5".
 */
private val setMessage = Regex("""(\d+) buildings · rent ×([\d.]+)""")

/**
 * A compact EN · RO · RU switch. Its labels are fixed, so it reads the
 * same whichever language is selected. Content-sized; callers position
 * it through the modifier.
 */
@Composable
fun LangSwitch(modifier: Modifier = Modifier) {
    // The context is read during composition because the click lambda cannot read composition
    // locals itself.
    val ctx = LocalContext.current
    Row(modifier.background(Tone.stone, Capsule).padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // There is one button per Lang entry, in declaration order, so a new entry widens the
        // switch.
        Lang.entries.forEach { lang ->
            val on = Words.lang == lang
            // Three 44 dp buttons plus 3 dp padding on each side make the switch 138 dp wide.
            Box(Modifier.pressable { Words.choose(ctx, lang) }
                .width(44.dp)
                .height(32.dp)
                .background(if (on) Tone.ink else Color.Transparent, Capsule),
                contentAlignment = Alignment.Center) {
                T(lang.label, Type.micro.copy(fontWeight = FontWeight(700)),
                    color = if (on) Tone.ground else Tone.ink2)
            }
        }
    }
}
