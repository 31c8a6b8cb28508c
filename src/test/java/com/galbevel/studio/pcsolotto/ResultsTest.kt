/*
 * Checks the results page: date selection, reload, the empty view for an answer that does not
 * parse, and the banner. It then builds PcsoResultAdapter rows directly to check how one
 * |-separated record is laid out.
 */
package com.galbevel.studio.pcsolotto

import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.galbevel.studio.pcsolotto.customview.PcsoResultAdapter
import com.galbevel.studio.pcsolotto.fragment.LuckyDrawFragment
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.Phone

class ResultsTest : AppTest() {
    private fun row(main: MainActivity, record: String): View {
        val list = find<ListView>(main, R.id.listView)
        // A fresh adapter over a single record, with the page's list as parent, so the row
        // inflates as it would on screen.
        return PcsoResultAdapter(main, R.layout.item_pcso_layout, listOf(record)).getView(0, null, list)
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun pickingADateLoadsThatDatesResults() {
        val main = launchMain()
        val spinner = find<Spinner>(main, R.id.spin_date)
        // The newest date comes first, shown as weekday, day, month name and year.
        assertEquals("Mon 14 Dec 2026", spinner.selectedItem)
        spinner.setSelection(1)
        // 12/13/2026: a Sunday, with Ultra Lotto and Superlotto drawn
        waitFor { MainActivity.selectedItem?.result2 == "12/13/2026" && rows(main) == 17 }
        val first = find<ListView>(main, R.id.listView).adapter.getItem(0) as String
        assertEquals("Ultra Lotto 6/58", first.split("|")[0])
    }

    /** Android reports a selection without its view when the spinner has not made that view yet. */
    @Test
    fun aSelectionWithoutItsViewIsStillTaken() {
        val main = launchMain()
        for (page in listOf(R.id.nav_lotto, R.id.nav_frequency, R.id.nav_luck)) {
            nav(main, page)
            val spinner = find<Spinner>(main, if (page == R.id.nav_frequency) R.id.spin_type else R.id.spin_date)
            // Each page's listener is called directly with a null view; the luck page comes last,
            // so its fragment is the one checked below.
            spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        }
        assertEquals(1, (main.supportFragmentManager.fragments.single() as LuckyDrawFragment).selectedPosition)
    }

    @Test
    fun reloadRefetchesOnTheResultsPageOnly() {
        val main = launchMain()
        val before = MainActivity.selectedItem
        // On the results page this item reloads, and the toast below shows that other pages refuse
        // it.
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_settings))
        // Compared by identity, since a reload replaces the item even when its content is the
        // same.
        waitFor { MainActivity.selectedItem !== before }
        assertEquals(18, rows(main))

        nav(main, R.id.nav_luck)
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_settings))
        assertEquals("This page cannot reload", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAnswerThatDoesNotParseShowsTheEmptyView() {
        // Set before launch, so the very first fetch gets an answer that does not parse.
        MyApplication.apiBase = "elsewhere.example/"
        val main = Phone.launch()
        val empty = find<View>(main, android.R.id.empty)
        waitFor { empty.visibility == View.VISIBLE }
        // INVISIBLE rather than GONE, so the spinner keeps its space.
        assertEquals(View.INVISIBLE, find<View>(main, R.id.spin_date).visibility)
    }

    @Test
    fun theResultsPageCarriesABanner() {
        // Set before launch because SlashActivity reads it in onCreate, and reset in finally
        // because bootPhone does not clear it.
        MyApplication.adUnitId = "ca-app-pub-1111111111111111/1111111111"
        try {
            val main = launchMain()
            val banner = find<RelativeLayout>(main, R.id.adMobView).getChildAt(0) as AdView
            assertTrue(banner.adSize.isAutoHeight && banner.adSize.isFullWidth)
            assertEquals("ca-app-pub-1111111111111111/1111111111", banner.adUnitId)
            assertEquals("ca-app-pub-1111111111111111/1111111111", SlashActivity.interstitialAd!!.adUnitId)
        } finally {
            MyApplication.adUnitId = null
        }
    }

    @Test
    fun rowsShowTheirNumbersJackpotAndIcon() {
        val main = launchMain()
        // Record fields: game, dash-separated numbers, date, jackpot, winners.
        val full = row(main, "Lotto 6/42|01-02-03-04-05-06|12/14/2026|49,000,000|2")
        assertEquals("Lotto 6/42", text(full, R.id.txt_title))
        assertEquals("06", text(full, R.id.txt_j6))
        assertEquals("P 49,000,000 Winner 2", text(full, R.id.txt_jackpot))

        // fewer than six numbers hide only the missing boxes
        val three = row(main, "Swertres Lotto 4PM|4-7-9|12/14/2026|4,500|10")
        // Three numbers fill boxes 1 to 3 and hide boxes 4 to 6.
        assertEquals("9", text(three, R.id.txt_j3))
        assertEquals(View.VISIBLE, three.findViewById<View>(R.id.txt_j3).visibility)
        assertEquals(View.GONE, three.findViewById<View>(R.id.txt_j4).visibility)
        assertEquals(View.GONE, three.findViewById<View>(R.id.txt_j6).visibility)

        // a record without "|" shows the placeholders; fewer than five fields reset title and jackpot
        val bare = row(main, "Lotto 6/42")
        assertEquals("-", text(bare, R.id.txt_j1))
        assertEquals("-", text(bare, R.id.txt_title))
        assertEquals("P - Winner -", text(bare, R.id.txt_jackpot))
    }

    @Test
    fun gameIconsFollowTheExactName() {
        val adapter = PcsoResultAdapter(app, R.layout.item_pcso_layout, listOf())
        // Icons are looked up by the exact game name, so a difference in case gives noimage.
        assertEquals(R.drawable.ic_655, adapter.getIconResource("Grand Lotto 6/55"))
        assertEquals(R.drawable.ic_small, adapter.getIconResource("STL PARES 4PM"))
        assertEquals(R.drawable.noimage, adapter.getIconResource("grand lotto 6/55"))
    }
}
