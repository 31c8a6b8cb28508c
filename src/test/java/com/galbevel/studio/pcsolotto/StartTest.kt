/*
 * Checks where the launcher goes: to the latest results, to the emergency screen when errorMessage
 * is set, or to the error screen when offline. From the error screen, a retry either opens
 * MainActivity and registers the device or shows the error text.
 */
package com.galbevel.studio.pcsolotto

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import com.galbevel.studio.pcsolotto.error.ErrorActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone

class StartTest : AppTest() {
    /**
     * Marks every network the shadow connectivity manager knows as DISCONNECTED.
     */
    private fun offline() = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).allNetworkInfo
        .forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }

    @Test
    fun launcherOpensTheLatestResults() {
        val main = launchMain()
        // 12/14/2026 in stubs/data/draws.txt: 18 draws, Grand Lotto first
        assertEquals(18, rows(main))
        assertEquals("12/14/2026", MainActivity.selectedItem!!.result2)
        // screen views and events go to the analytics library
        assertSame(FirebaseAnalytics.getInstance(app), MyApplication.analytics)
        assertSame(FirebaseAnalytics.getInstance(app), MainActivity.analytics)
    }

    @Test
    fun errorMessageOpensTheEmergencyScreenWhichOpensItsWebsite() {
        // Both are static and read during launch, so they are set before Phone.launch.
        MyApplication.errorMessage = "Servers under maintenance"
        MyApplication.websiteHost = "www.pcso.example"
        val screen = Phone.launch()
        assertEquals(EmergencyActivity::class.java, screen.javaClass)
        assertEquals("Servers under maintenance", find<TextView>(screen, R.id.textError).text)
        find<android.view.View>(screen, R.id.layout_loading).performClick()
        // The link is https plus websiteHost.
        assertEquals("https://www.pcso.example", nextStarted()!!.dataString)
    }

    @Test
    fun withoutNetworkTheErrorScreenRetriesIntoTheResults() {
        offline()
        val screen = Phone.launch()
        assertEquals(ErrorActivity::class.java, screen.javaClass)
        find<android.view.View>(screen, R.id.layout_loading).performClick()
        var next: android.content.Intent? = null
        // The intent is saved in next because nextStarted takes it off the queue, so a second call
        // would not return it.
        waitFor { next = nextStarted(); next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // the retry registered the device with the registration server
        assertEquals("registerpcso.php", server.registrations.single()["endpoint"])
    }

    @Test
    fun aRetryThatFailsShowsTheError() {
        offline()
        val screen = Phone.launch()
        // Changed after launch, so that only the retry's fetch fails.
        MyApplication.apiBase = "elsewhere.example/"
        find<android.view.View>(screen, R.id.layout_loading).performClick()
        val error = find<TextView>(screen, R.id.textError)
        waitFor { error.text == app.getString(R.string.error_massage) }
        assertEquals(null, nextStarted())
    }

    @Test
    fun networkCheckerSeesTheNetwork() {
        val checker = com.galbevel.studio.pcsolotto.network.NetworkChecker(app)
        assertEquals(true, checker.isConnected)
        offline()
        // The same checker now reports false, so it reads the connection on each call rather than
        // caching it.
        assertEquals(false, checker.isConnected)
    }
}
