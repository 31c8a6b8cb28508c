/*
 * Checks the news page's paging by counting the server's requests to the news endpoint, opens a
 * story from a headline, and checks NewsAdapter's summary trimming and icon lookup on rows built
 * outside the page.
 */
package com.galbevel.studio.pcsolotto

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.galbevel.studio.pcsolotto.customview.NewsAdapter
import com.galbevel.studio.pcsolotto.model.NewsHeadline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Phone

class NewsTest : AppTest() {
    private fun newsRequests() = server.requests.count { it.contains("apipcsonew.php") }

    /** The news page with its first page of headlines. */
    private fun openNews(): ListView {
        val main = launchMain()
        nav(main, R.id.nav_new)
        val list = find<ListView>(main, R.id.list_news)
        // The first page holds eight headlines.
        waitFor { list.adapter.count == 8 }
        return list
    }

    @Test
    fun headlinesComeAPageAtATimeAndStopAfterAShortPage() {
        val list = openNews()
        // Selecting the last row asks for the next page, which brings only two.
        list.setSelection(7)
        waitFor { list.adapter.count == 10 }
        list.setSelection(9)
        // Leaves time for a third request; two requests in all show that a short page ends the
        // paging.
        Phone.idleUntil(2) { false }
        assertEquals(2, newsRequests())
    }

    @Test
    fun tappingAHeadlineOpensItsStory() {
        val list = openNews()
        list.performItemClick(list.getChildAt(2), 2, 2)
        // Phone.open turns the started intent into a running activity.
        val story = Phone.open(nextStarted()!!)
        val title = find<TextView>(story, R.id.toolbar_title)
        // The story loads after the activity starts, so its title is waited for.
        waitFor { title.text == "Grand Lotto" }
        assertEquals("Pick six numbers from 1 to 55. The jackpot goes to whoever matches all six numbers in any order.",
            find<TextView>(story, R.id.txt_detail).text)

        val settings = find<ImageButton>(story, R.id.imageButton)
        assertTrue(settings.isShown)
        settings.performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aHeadlineShowsItsIconAndAShortSummary() {
        // The trailing space is part of the name, because icon lookup matches exactly, as the
        // assertions below show.
        val headline = NewsHeadline().apply { title = "Six Digit "; summary = "x".repeat(100) }
        val adapter = NewsAdapter(app, R.layout.item_news_layout, listOf(headline, NewsHeadline().apply { title = "Six Digit"; summary = "short" }))
        val row = adapter.getView(0, null, ListView(app))
        // A 100-character summary keeps its first 80 characters, and " ..." is added even to a
        // short one.
        assertEquals("x".repeat(80) + " ...", row.findViewById<TextView>(R.id.txt_detail).text)
        assertEquals(R.drawable.ic_6d, adapter.getIconResource("Six Digit "))
        assertEquals(R.drawable.noimage, adapter.getIconResource("Six Digit"))
        assertEquals("short ...", adapter.getView(1, null, ListView(app)).findViewById<TextView>(R.id.txt_detail).text)
    }
}
