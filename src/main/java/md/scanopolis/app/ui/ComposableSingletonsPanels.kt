/*
 * Holds fixed panel content as top-level composable lambdas, so each block is a single instance
 * that can be handed to any caller. All but the back button take a LazyItemScope receiver, so they
 * drop straight into items of a lazy list. None takes parameters or keeps state, so they can be
 * used in any order. Every piece of visible wording except the ellipsis is passed as three
 * variants through tr.
 */
package md.scanopolis.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws the same 16 dp back glyph as sheetBackButtonContent in the home singletons. The two are
 * separate values, so a change to one leaves the other as it is.
 */
internal val backButtonContent: @Composable () -> Unit = {
    Canvas(Modifier.size(16.dp)) { backGlyph() }
}

/**
 * Unlike the other headings, this one carries an explanatory line. That line gets 6 dp of bottom
 * padding to space it from the entries that follow.
 */
internal val setsHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(tr("SETS", "SETURI", "\u041d\u0410\u0411\u041e\u0420\u042b"))
    T(tr("Hold several buildings of one kind, or on one street, and all of them pay more.", "\u021aine mai multe cl\u0103diri de acela\u0219i fel, sau de pe aceea\u0219i strad\u0103, \u0219i toate aduc mai mult.", "\u0421\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0437\u0434\u0430\u043d\u0438\u0439 \u043e\u0434\u043d\u043e\u0433\u043e \u0442\u0438\u043f\u0430 \u0438\u043b\u0438 \u043d\u0430 \u043e\u0434\u043d\u043e\u0439 \u0443\u043b\u0438\u0446\u0435, \u0438 \u0432\u0441\u0435 \u043e\u043d\u0438 \u043d\u0430\u0447\u043d\u0443\u0442 \u043f\u0440\u0438\u043d\u043e\u0441\u0438\u0442\u044c \u0431\u043e\u043b\u044c\u0448\u0435."), Type.label, Modifier.padding(bottom = 6.dp))
}

/**
 * Only a heading, with no explanatory text beneath it, unlike the sets heading.
 */
internal val holdingsHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(tr("HOLDINGS", "PROPRIET\u0102\u021aI", "\u0412\u041b\u0410\u0414\u0415\u041d\u0418\u042f"))
}

/**
 * A single symbol needs no language variants, so it is the one text here passed directly rather
 * than through tr. The ink3 tone keeps it fainter than body text.
 */
internal val ellipsisItem: @Composable LazyItemScope.() -> Unit = {
    T("\u2026", Type.body, color = Tone.ink3)
}

/**
 * An empty-state block with a title and a longer body paragraph. Its top paddings of 6 dp and 8 dp
 * space the title from what sits above and the paragraph from the title. When editing the wording,
 * update all three variants together so they keep saying the same thing.
 */
internal val nothingYetItem: @Composable LazyItemScope.() -> Unit = {
    T(tr("Nothing yet.", "\u00cenc\u0103 nimic.", "\u041f\u043e\u043a\u0430 \u043d\u0438\u0447\u0435\u0433\u043e."), Type.title, Modifier.padding(top = 6.dp))
    T(tr("Every faint outline on the map is a building nobody has made real. Walk up to one, scan it from the street, and it turns solid in your sector's colour. It's yours until someone brings a newer scan.", "Fiecare contur palid de pe hart\u0103 e o cl\u0103dire pe care nimeni n-a f\u0103cut-o real\u0103. Apropie-te de una, scaneaz-o din strad\u0103 \u0219i devine solid\u0103, \u00een culoarea sectorului t\u0103u. E a ta p\u00e2n\u0103 c\u00e2nd cineva aduce o scanare mai nou\u0103.", "\u041a\u0430\u0436\u0434\u044b\u0439 \u0431\u043b\u0435\u0434\u043d\u044b\u0439 \u043a\u043e\u043d\u0442\u0443\u0440 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u2014 \u0437\u0434\u0430\u043d\u0438\u0435, \u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0435\u0449\u0451 \u043d\u0438\u043a\u0442\u043e \u043d\u0435 \u0441\u0434\u0435\u043b\u0430\u043b \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0438\u043c. \u041f\u043e\u0434\u043e\u0439\u0434\u0438\u0442\u0435 \u043a \u043b\u044e\u0431\u043e\u043c\u0443, \u043e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0439\u0442\u0435 \u0435\u0433\u043e \u0441 \u0443\u043b\u0438\u0446\u044b, \u0438 \u043e\u043d\u043e \u0441\u0442\u0430\u043d\u0435\u0442 \u043f\u043b\u043e\u0442\u043d\u044b\u043c, \u0432 \u0446\u0432\u0435\u0442\u0435 \u0432\u0430\u0448\u0435\u0433\u043e \u0441\u0435\u043a\u0442\u043e\u0440\u0430. \u041e\u043d\u043e \u0432\u0430\u0448\u0435, \u043f\u043e\u043a\u0430 \u043a\u0442\u043e-\u0442\u043e \u043d\u0435 \u043f\u0440\u0438\u043d\u0435\u0441\u0451\u0442 \u0441\u043a\u0430\u043d \u0441\u0432\u0435\u0436\u0435\u0435."), Type.body, Modifier.padding(top = 8.dp), Tone.ink2)
}

/**
 * Places LangSwitch inside a list item under its own heading, so the language control scrolls with
 * the rest of the panel.
 */
internal val languageItem: @Composable LazyItemScope.() -> Unit = {
    Heading(tr("LANGUAGE", "LIMB\u0102", "\u042f\u0417\u042b\u041a"))
    LangSwitch()
}

/**
 * The point values 3, 2 and 1 are only text in this item. Editing them changes what is shown, not
 * any score.
 */
internal val sectorPointsRulesItem: @Composable LazyItemScope.() -> Unit = {
    T(tr("First scan of a building: 3 points. Taking one from another sector: 2. Any other claim: 1.", "Prima scanare a unei cl\u0103diri: 3 puncte. Luat\u0103 de la alt sector: 2. Orice alt\u0103 revendicare: 1.", "\u041f\u0435\u0440\u0432\u044b\u0439 \u0441\u043a\u0430\u043d \u0437\u0434\u0430\u043d\u0438\u044f: 3 \u043e\u0447\u043a\u0430. \u0417\u0430\u0431\u0440\u0430\u043b\u0438 \u0443 \u0434\u0440\u0443\u0433\u043e\u0433\u043e \u0441\u0435\u043a\u0442\u043e\u0440\u0430: 2. \u041b\u044e\u0431\u043e\u0439 \u0434\u0440\u0443\u0433\u043e\u0439 \u0437\u0430\u0445\u0432\u0430\u0442: 1."), Type.label, Modifier.padding(top = 10.dp))
}

/**
 * Heading with no body; the entries or the quiet message below fill it.
 */
internal val justNowHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(tr("JUST NOW", "CHIAR ACUM", "\u0422\u041e\u041b\u042c\u041a\u041e \u0427\u0422\u041e"))
}

/**
 * Reads as an invitation for an empty feed, in body style with the softer ink2 tone like the
 * nothing-yet paragraph.
 */
internal val quietItem: @Composable LazyItemScope.() -> Unit = {
    T(tr("Quiet. Be the first thing that happens here.", "Lini\u0219te. Fii primul lucru care se \u00eent\u00e2mpl\u0103 aici.", "\u0422\u0438\u0445\u043e. \u0421\u0442\u0430\u043d\u044c\u0442\u0435 \u043f\u0435\u0440\u0432\u044b\u043c, \u0447\u0442\u043e \u0437\u0434\u0435\u0441\u044c \u043f\u0440\u043e\u0438\u0437\u043e\u0439\u0434\u0451\u0442."), Type.body, color = Tone.ink2)
}

/**
 * Heading only; the ranked entries under it come from other items.
 */
internal val richestHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(tr("RICHEST", "CEI MAI BOGA\u021aI", "\u0421\u0410\u041c\u042b\u0415 \u0411\u041e\u0413\u0410\u0422\u042b\u0415"))
}
