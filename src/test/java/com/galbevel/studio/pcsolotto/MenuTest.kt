/*
 * Covers the drawer's donate and rate actions, AppRater's visit count with its three dialog
 * buttons, and the share option. Prompts are counted across screens, starting with the launch;
 * StoreBilling, once installed, records each call made to it.
 */
package com.galbevel.studio.pcsolotto

import android.app.Dialog
import android.view.View
import com.facebook.FacebookActivity
import com.galbevel.studio.pcsolotto.rate.AppRater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StoreBilling

class MenuTest : AppTest() {
    /**
     * The rating dialog is told apart from other dialogs by its share_button; lastOrNull takes the
     * newest one still showing.
     */
    private fun rateDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.share_button) != null }

    @Test
    fun donateWithoutAStoreSaysBillingIsUnavailable() {
        val main = launchMain()
        nav(main, R.id.nav_donate)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"))
    }

    @Test
    fun donateButtonsGoToTheStoreWhichRefuses() {
        val store = StoreBilling().install(app)
        val main = launchMain()
        nav(main, R.id.nav_donate)
        // taps before onBillingInitialized are ignored
        waitFor { find<View>(main, R.id.donate1).performClick(); store.calls.isNotEmpty() }
        find<View>(main, R.id.donate2).performClick()
        find<View>(main, R.id.donate3).performClick()
        // Each call's product id follows its first space; distinct folds the repeated donate1
        // entries into one.
        assertEquals(listOf("pcso_1", "pcso_2", "pcso_3"), store.calls.map { it.substringAfter(" ") }.distinct())
        // The store refuses, so the thank-you toast must not be the latest one.
        assertNotEquals(app.getString(R.string.thank_donate), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateOpensTheStorePageOrSaysThereIsNone() {
        val main = launchMain()
        nav(main, R.id.nav_rate)
        assertEquals("market://details?id=com.galbevel.studio.pcsolotto", nextStarted()!!.dataString)
        // From here on, a start that no activity resolves fails, so the second tap ends in the
        // not-found toast.
        shadowOf(app).checkActivities(true)
        nav(main, R.id.nav_rate)
        assertEquals("Can not found Google Play", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyFifthVisitOfAScreenAsksForARating() {
        val main = launchMain()
        // The launch counts as the first visit, so three more make four with no dialog, and the
        // next nav is the fifth.
        repeat(3) { nav(main, R.id.nav_lotto) }
        assertEquals(null, rateDialog())
        nav(main, R.id.nav_lotto)
        assertTrue(rateDialog() != null)
        assertTrue(MainActivity.dialogShown)
    }

    @Test
    fun laterAsksAgainButNoStopsForGood() {
        val main = launchMain()
        repeat(4) { AppRater.showIfDue(main) }
        // next_button restarts the count: four more calls stay quiet and the fifth asks again.
        rateDialog()!!.findViewById<View>(R.id.next_button).performClick()
        repeat(4) { assertFalse(AppRater.showIfDue(main)) }
        assertTrue(AppRater.showIfDue(main))
        // cancle_button ends prompting: ten more calls, two full cycles, show nothing.
        rateDialog()!!.findViewById<View>(R.id.cancle_button).performClick()
        repeat(10) { assertFalse(AppRater.showIfDue(main)) }
    }

    @Test
    fun rateFromTheDialogOpensTheStoreAndStops() {
        val main = launchMain()
        repeat(4) { AppRater.showIfDue(main) }
        rateDialog()!!.findViewById<View>(R.id.share_button).performClick()
        assertEquals("market://details?id=com.galbevel.studio.pcsolotto", nextStarted()!!.dataString)
        repeat(10) { assertFalse(AppRater.showIfDue(main)) }
    }

    @Test
    fun shareOpensTheShareDialog() {
        val main = launchMain()
        // RoboMenuItem lets the options handler run without an inflated menu.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_facebook))
        val share = shadowOf(main).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, share.intent.component!!.className)
        // the outcome comes back through onActivityResult to the share callback
        shadowOf(main).receiveResult(share.intent, android.app.Activity.RESULT_CANCELED, null)
    }
}
