/*
 * Drives LuckyDrawFragment as a user would. roll picks a game in spin_date, taps start, lets a
 * second of looper time pass, taps stop and reads the six slots. The tests check each game's range
 * and slot layout, check that a new view stops the old roll, and check that generateNumber reaches
 * both ends of every range.
 */
package com.galbevel.studio.pcsolotto

import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import com.galbevel.studio.pcsolotto.fragment.LuckyDrawFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LuckyTest : AppTest() {
    /**
     * Slot views in screen order; shown reads their text as strings, so a cleared slot reads "".
     */
    private val slots = listOf(R.id.txt_rand_sw1, R.id.txt_rand_sw2, R.id.txt_rand_sw3, R.id.txt_rand_sw4, R.id.txt_rand_sw5, R.id.txt_rand_sw6)

    private fun shown(main: MainActivity) = slots.map { find<TextView>(main, it).text.toString() }

    private fun roll(main: MainActivity, game: Int): List<String> {
        find<Spinner>(main, R.id.spin_date).setSelection(game)
        // Idles so that the selection callback reaches the fragment before start is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        find<android.view.View>(main, R.id.btn_start).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        find<android.view.View>(main, R.id.btn_stop).performClick()
        return shown(main)
    }

    @Test
    fun startRollsTheGamesNumbersAndStopHoldsThem() {
        val main = launchMain()
        nav(main, R.id.nav_luck)
        val ultra = roll(main, 0)
        assertTrue(ultra.toString(), ultra.all { it.toInt() in 1..58 })
        // Another second with no change shows that stop halted the updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(ultra, shown(main))

        // Swertres: three digits, the other slots cleared; EZ2: two numbers
        val swertres = roll(main, 7)
        assertTrue(swertres.take(3).all { it.toInt() in 0..9 })
        assertEquals(listOf("", "", ""), swertres.drop(3))
        val ez = roll(main, 8)
        assertTrue(ez.take(2).all { it.toInt() in 1..31 })
        assertEquals(listOf("", "", "", ""), ez.drop(2))
        // 4D: slots 1, 2, 4 and 5
        val fourDigit = roll(main, 6)
        // For this game the third and sixth slots are cleared, and the fourth must hold a value
        // rather than "-".
        assertEquals(listOf("", ""), listOf(fourDigit[2], fourDigit[5]))
        assertNotEquals("-", fourDigit[3])
    }

    @Test
    fun aViewMadeAgainStopsTheOldRollAndListsEachGameOnce() {
        val main = launchMain()
        nav(main, R.id.nav_luck)
        val fragment = main.supportFragmentManager.fragments.single()
        find<android.view.View>(main, R.id.btn_start).performClick()
        val oldSlot = find<TextView>(main, R.id.txt_rand_sw1)
        // commitNow detaches at once, destroying the view but keeping the fragment. The old slot
        // is kept to see whether the roll still writes to it.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        oldSlot.text = "x"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("x", oldSlot.text)

        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // Making the view again must not add the games a second time: the count is nine, not
        // eighteen.
        assertEquals(9, find<Spinner>(main, R.id.spin_date).adapter.count)
        find<android.view.View>(main, R.id.btn_start).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNotEquals("-", find<TextView>(main, R.id.txt_rand_sw1).text)
    }

    @Test
    fun eachGameReachesBothEndsOfItsRange() {
        val fragment = LuckyDrawFragment()
        val ranges = listOf(1..58, 1..55, 1..49, 1..45, 1..42, 0..9, 0..9, 0..9, 1..31)
        ranges.forEachIndexed { game, range ->
            val drawn = (1..3000).map { fragment.generateNumber(game).toInt() }
            assertEquals("game $game", range.first, drawn.minOrNull())
            assertEquals("game $game", range.last, drawn.maxOrNull())
        }
    }
}
