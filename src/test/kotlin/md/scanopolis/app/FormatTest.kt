/*
 * Checks what the ui formatters print in each language: grouped and shortened money, percentages,
 * counted nouns, time spans, kind names, set titles and set-event lines. Each test picks its
 * language through speak, and the @After step returns to RU afterwards.
 */
package md.scanopolis.app

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import md.scanopolis.app.ui.Lang
import md.scanopolis.app.ui.Words
import md.scanopolis.app.ui.buildingsN
import md.scanopolis.app.ui.kindName
import md.scanopolis.app.ui.money
import md.scanopolis.app.ui.moneyShort
import md.scanopolis.app.ui.percent
import md.scanopolis.app.ui.pointsN
import md.scanopolis.app.ui.setEventLine
import md.scanopolis.app.ui.setTitle
import md.scanopolis.app.ui.span
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FormatTest {
    private fun speak(lang: Lang) = Words.choose(Harness.app, lang)

    // Words.lang is Compose state: its write schedules a snapshot notice on the main looper, and
    // Robolectric would drop it at the end of the test, leaving later tests' Compose never idle.
    @After fun backToTheDefault() {
        speak(Lang.RU)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun moneyGroupsWithNarrowSpacesAndShortensFromAHundredThousand() {
        assertEquals(listOf("999", "1\u202F234\u202F567", "-1\u202F234"), listOf(money(999), money(1_234_567), money(-1_234)))
        // 99 999 is printed in full, and shortening starts at 100 000; 150 400 drops its remainder
        // to 150K, while M and B keep two decimals.
        assertEquals(listOf("99\u202F999", "100K", "150K", "1.23M", "1.23B"),
            listOf(99_999L, 100_000, 150_400, 1_234_567, 1_234_567_890).map(::moneyShort))
        // One decimal: 43.75 prints as 43.8.
        assertEquals(listOf("12.5%", "43.8%"), listOf(percent(12.5), percent(43.75)))
    }

    @Test
    fun countedFormsFollowEachLanguage() {
        speak(Lang.RO)
        // Romanian puts "de" before the noun at 20 but not at 101.
        assertEquals(listOf("1 clădire", "5 clădiri", "20 de clădiri", "101 clădiri"), listOf(1, 5, 20, 101).map(::buildingsN))
        speak(Lang.RU)
        // Russian picks the form from the last digits: 21 takes the singular, 22 the few form,
        // while 11 and 25 take the many form.
        assertEquals(listOf("1 здание", "2 здания", "5 зданий", "11 зданий", "21 здание", "22 здания", "25 зданий"),
            listOf(1, 2, 5, 11, 21, 22, 25).map(::buildingsN))
        speak(Lang.EN)
        assertEquals(listOf("1 point", "12\u202F345 points"), listOf(pointsN(1), pointsN(12_345)))
    }

    @Test
    fun spanShowsTheTwoLargestUnitsAndNeverGoesNegative() {
        speak(Lang.EN)
        val min = 60_000L
        // 1439 minutes is 23h 59m; 53h 30m becomes 2d 5h, dropping the minutes; minus five minutes
        // prints as 0m.
        assertEquals(listOf("59m", "1h 0m", "23h 59m", "1d 0h", "2d 5h", "0m"),
            listOf(59 * min, 60 * min, 1439 * min, 1440 * min, (53 * 60 + 30) * min, -5 * min).map(::span))
    }

    @Test
    fun namesFallBackAndSetEventsAreRetold() {
        speak(Lang.EN)
        assertEquals(listOf("Cathedral", "Bus stop", "Building"), listOf("cathedral", "bus_stop", null).map(::kindName))
        speak(Lang.RO)
        // Collection and bare keys, and a null key with an English name, give the translated set
        // name; a street key keeps the street's own name.
        assertEquals(listOf("Biserici", "Hoteluri", "Biserici", "Piața Catedralei"), listOf(
            setTitle("collection:churches", "x"), setTitle("hotels", "x"), setTitle(null, "Churches"),
            setTitle("street:Piața Catedralei", "Piața Catedralei")))
        // The title is translated and, in the first case, the message too; "Set complete" is
        // printed as given.
        assertEquals(listOf("Biserici: 2 clădiri · chirie ×1.25", "Hoteluri: Set complete"),
            listOf(setEventLine("Churches", "2 buildings · rent ×1.25"), setEventLine("Hotels", "Set complete")))
    }
}
