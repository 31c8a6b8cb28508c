/*
 * Tests the helper extensions in com.mopub.mobileads on a MoPubView: with a controller they write
 * to it and read from it, and with a null controller each returns an empty value.
 */
package com.mopub.mobileads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.mopub.mobileads.getAdHeight as defaultAdHeight
import com.mopub.mobileads.getAdUnitId as defaultAdUnitId
import com.mopub.mobileads.getLocalExtras as defaultLocalExtras
import com.mopub.mobileads.loadFailUrl as defaultLoadFailUrl
import com.mopub.mobileads.pauseAutoRefresh as defaultPause
import com.mopub.mobileads.setAdUnitId as defaultSetAdUnitId
import com.mopub.mobileads.setLocalExtras as defaultSetLocalExtras

@RunWith(RobolectricTestRunner::class)
class MoPubAdDefaultsTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own view.
     */
    private val view = MoPubView(RuntimeEnvironment.getApplication())

    @Test
    fun helpersForwardToTheController() {
        // Called through the aliased imports, so each call resolves to the top-level helper
        // whatever members MoPubView has.
        view.defaultSetLocalExtras(mapOf("game" to "6/42"))
        assertEquals("6/42", view.getAdViewController()!!.localExtras["game"])
        assertEquals("6/42", view.defaultLocalExtras()["game"])
        view.defaultSetAdUnitId("unit")
        assertEquals("unit", view.getAdViewController()!!.adUnitId)
        assertEquals("unit", view.defaultAdUnitId())
    }

    @Test
    fun withoutAControllerTheyGiveNothing() {
        view.setAdViewController(null)
        assertEquals(0, view.defaultAdHeight())
        assertNull(view.defaultAdUnitId())
        assertFalse(view.defaultLoadFailUrl(MoPubErrorCode.NO_FILL))
        assertEquals(emptyMap<String, Any>(), view.defaultLocalExtras())
        // pause has no assertion; the test passes as long as it does not throw.
        view.defaultPause()
    }
}
