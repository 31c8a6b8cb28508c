/*
 * Checks the frequency grid against counts taken straight from draws.txt, then checks the parsing
 * and counting helpers on one hand-made draw.
 */
package com.galbevel.studio.pcsolotto

import android.widget.GridView
import android.widget.Spinner
import com.galbevel.studio.pcsolotto.fragment.FrequencyFragment
import com.galbevel.studio.pcsolotto.model.LottoDraw
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class FrequencyTest : AppTest() {
    /**
     * Counts lines whose second |-separated field is the game name; getOrNull makes a line with no
     * such field a non-match.
     */
    private fun drawsOf(game: String) = File("stubs/data/draws.txt").readLines().count { it.split("|").getOrNull(1) == game }

    @Suppress("UNCHECKED_CAST")
    private fun grid(main: MainActivity): List<HashMap<String, Int>> {
        val adapter = find<GridView>(main, R.id.gridView).adapter ?: return listOf()
        return (0 until adapter.count).map { adapter.getItem(it) as HashMap<String, Int> }
    }

    @Test
    fun aGamesNumbersAreCountedMostFrequentFirst() {
        val main = launchMain()
        nav(main, R.id.nav_frequency)
        waitFor { grid(main).isNotEmpty() }
        val counts = grid(main).map { it["num"]!! }
        assertEquals(counts.sortedDescending(), counts)
        // Repeats are counted, so each draw of a six-number game adds exactly six, and the sum is
        // six times the draw count.
        assertEquals(6 * drawsOf("Ultra Lotto 6/58"), counts.sum())

        // Position 7 is a three-digit game, so each draw adds three counts and every value is a
        // single digit.
        find<Spinner>(main, R.id.spin_type).setSelection(7)
        waitFor { grid(main).sumOf { it["num"]!! } == 3 * drawsOf("Swertres Lotto 11AM") }
        assertTrue(grid(main).all { it["value"]!! in 0..9 })
    }

    @Test
    fun countingKeepsEachNumberOnceAndANonNumericTokenGivesNothing() {
        val fragment = FrequencyFragment()
        // The numbers are the middle |-field split on '-', kept as strings in order with repeats:
        // "a|05-12-05|b" gives 05, 12, 05.
        val numbers = FrequencyFragment.parseNumbers(fragment, arrayListOf(LottoDraw("1", "12/1/2026", "a|05-12-05|b")))
        assertEquals(listOf("05", "12", "05"), numbers)
        assertEquals(listOf(mapOf("value" to 5, "num" to 2), mapOf("value" to 12, "num" to 1)),
            FrequencyFragment.countFrequencies(fragment, numbers))
        // One token that is not a number makes the whole result null rather than a partial count.
        assertNull(FrequencyFragment.countFrequencies(fragment, arrayListOf("05", "x")))
    }
}
