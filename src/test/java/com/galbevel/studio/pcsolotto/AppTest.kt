/*
 * Base class for the app's Robolectric tests. Subclasses reach the filled results page with
 * launchMain, change page with nav, and check outcomes with waitFor, find, rows and nextStarted.
 * The fields cleared in bootPhone are static, so without the reset they would carry one test's
 * cached dates, selection and page into the next test in the same JVM.
 */
package com.galbevel.studio.pcsolotto

import android.app.Application
import android.content.Intent
import android.widget.ListView
import com.galbevel.studio.pcsolotto.fragment.FrequencyFragment
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Phone
import stubs.ResultsServer

/** Each test starts as a fresh process would: the stand-in servers up, the phone booted. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ResultsServer
    lateinit var app: Application

    @Before
    fun bootPhone() {
        MainActivity.selectedItem = null
        MainActivity.drawDates = null
        MainActivity.newsHeadlines = null
        MainActivity.appList = null
        MainActivity.currentPage = 0
        MainActivity.selectedDatePosition = 0
        FrequencyFragment.setFrequencies(null)
        MyApplication.errorMessage = null
        MyApplication.apiBase = null
        server = ResultsServer().start()
        app = Phone.boot()
    }

    @After
    fun stopServer() = server.stop()

    fun waitFor(done: () -> Boolean) = assertTrue("timed out", Phone.idleUntil(done = done))

    /**
     * The cast to T is unchecked, so a wrong type fails with ClassCastException where the result
     * is used, not here.
     */
    fun <T> find(activity: android.app.Activity, id: Int): T = activity.findViewById<android.view.View>(id) as T

    /**
     * Gives zero while the list has no adapter yet, so waiting on rows > 0 also covers an unset
     * adapter.
     */
    fun rows(activity: android.app.Activity, id: Int = R.id.listView) = find<ListView>(activity, id).adapter?.count ?: 0

    /** The app from its launcher, on to the results page with its rows. */
    fun launchMain(): MainActivity {
        val main = Phone.launch() as MainActivity
        waitFor { rows(main) > 0 }
        return main
    }

    /** A tap on a drawer item. */
    fun nav(main: MainActivity, id: Int) {
        find<NavigationView>(main, R.id.nav_view).menu.performIdentifierAction(id, 0)
        Phone.idleUntil(1) { false }
    }

    /**
     * Each call takes the next intent off Robolectric's queue, so a second call returns the
     * following intent or null.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
