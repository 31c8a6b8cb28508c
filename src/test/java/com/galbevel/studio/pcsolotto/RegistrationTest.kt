/*
 * Sets notification switches, then registers through the settings screen, a token refresh, or a
 * direct upload call, and checks the fields the server records.
 */
package com.galbevel.studio.pcsolotto

import android.preference.PreferenceManager
import android.preference.SwitchPreference
import com.galbevel.studio.pcsolotto.api.PcsoApi
import com.galbevel.studio.pcsolotto.firebase.MyFirebaseInstanceIDService
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** Each path that registers sends one flag a game: on when any of its three draw-time switches is on. */
class RegistrationTest : AppTest() {
    private fun switches(vararg offKeys: String) {
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        offKeys.forEach { editor.putBoolean(it, false) }
        // commit writes synchronously, so the values are in place before registration reads them.
        editor.commit()
    }

    private fun assertFlags(sent: Map<String, String>) {
        // regId must be the token that FirebaseInstanceId hands out for this install.
        assertEquals(FirebaseInstanceId.getInstance().token, sent["regId"])
        assertEquals("false", sent["noti_ez"])
        assertEquals("true", sent["noti_sw"])
        assertEquals("false", sent["noti_4d"])
        assertEquals("true", sent["noti_stl_2d"])
    }

    /**
     * Worked case: all three ez switches off gives noti_ez false; two of three sw switches off
     * leaves 9pm on, so noti_sw is true; untouched stl switches give noti_stl_2d true.
     */
    private val swOnlyAt9pm = arrayOf("notifications_ez_message_11am", "notifications_ez_message_4pm", "notifications_ez_message_9pm",
        "notifications_sw_message_11am", "notifications_sw_message_4pm")

    @Test
    fun leavingSettingsRegistersTheChoices() {
        val main = launchMain()
        nav(main, R.id.nav_setting)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, nextStarted()).setup()
        (swOnlyAt9pm + "notifications_4d_message").forEach {
            @Suppress("DEPRECATION")
            (settings.get().findPreference(it) as SwitchPreference).isChecked = false
        }
        // Leaving the screen sends the registration, which arrives later, hence waitFor.
        settings.pause().stop()
        waitFor { server.registrations.isNotEmpty() }
        assertEquals("registerpcso.php", server.registrations.single()["endpoint"])
        assertFlags(server.registrations.single())
    }

    @Test
    fun aNewTokenIsRegistered() {
        switches(*swOnlyAt9pm, "notifications_4d_message")
        // No wait follows, so the registration is already recorded when onTokenRefresh returns.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onTokenRefresh()
        assertFlags(server.registrations.single())
    }

    @Test
    fun uploadNotificationSettingsPostsTheChoices() {
        switches(*swOnlyAt9pm, "notifications_4d_message")
        val answer = PcsoApi.uploadNotificationSettings(app)
        assertEquals(1, answer!!.getJSONObject(0).getInt("success"))
        // This is a different endpoint from the settings and token paths, but it carries the same
        // fields.
        assertEquals("merge_apipcso_config.php", server.registrations.single()["endpoint"])
        assertFlags(server.registrations.single())
    }
}
