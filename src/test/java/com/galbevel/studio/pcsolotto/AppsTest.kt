/*
 * Checks the drawer's more-apps page through the UI, including the toast shown when no activity
 * can take the store intent. It also checks AppListFetcher's filtering directly under another
 * default locale.
 */
package com.galbevel.studio.pcsolotto

import android.widget.ListView
import android.widget.TextView
import com.galbevel.studio.pcsolotto.api.AppListFetcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class AppsTest : AppTest() {
    @Test
    fun moreAppsListsThisAppsEntriesAndOpensTheirStorePage() {
        val main = launchMain()
        nav(main, R.id.nav_app)
        val list = find<ListView>(main, R.id.listView_app)
        waitFor { list.adapter?.count == 2 }
        assertEquals("Thai Lotto Results", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.txt_title).text)
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals("market://details?id=com.galbevel.studio.lucky", nextStarted()!!.dataString)

        // From here on, Robolectric fails any start that no activity resolves, so the next tap
        // falls into the page's not-found branch.
        shadowOf(app).checkActivities(true)
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("Can not found Google Play", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyEntriesMarkedForThisAppInTheDevicesLanguage() {
        // The default locale is JVM-wide, so it is put back in finally even when the assertion
        // fails.
        val before = Locale.getDefault()
        try {
            // a Thai device (its calendar kept Gregorian, which the JVM's certificate checks need)
            Locale.setDefault(Locale.forLanguageTag("th-TH-u-ca-gregory"))
            assertEquals(listOf("ตรวจหวย", "เลขเด็ด"), AppListFetcher.fetchAppList().map { it.name })
        } finally {
            Locale.setDefault(before)
        }
    }
}
