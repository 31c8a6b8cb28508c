/*
 * Feeds data messages straight into MyFirebaseMessagingService and reads what the notification
 * manager holds. It checks the text, the tap intent, the per-draw switches, and that announcements
 * ignore the switches.
 */
package com.galbevel.studio.pcsolotto

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import com.galbevel.studio.pcsolotto.firebase.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /** The host delivers a data message to the messaging service; returns what was posted. */
    private fun push(message: String): List<Notification> {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("results@fcm.googleapis.com").addData("message", message).build())
        // Returns everything posted in this test so far, so counts only hold while earlier
        // messages posted nothing.
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aResultPostsANotificationThatOpensTheApp() {
        val posted = push("EZ2 Lotto 4PM result is out:01").single()
        // The ":01" suffix is dropped, and "EZ2 Lotto : " is put in front of the text.
        assertEquals("EZ2 Lotto : EZ2 Lotto 4PM result is out", text(posted))
        // savedIntent is the Intent that the PendingIntent wraps.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SlashActivity::class.java.name, open.component!!.className)
        assertEquals(1, open.getIntExtra("push", -1))
    }

    @Test
    fun switchesDecideWhatIsPosted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("notifications_4d_message", false).putBoolean("notifications_ez_message_4pm", false).commit()
        assertEquals(0, push("4Digit result is out:03").size)
        assertEquals(0, push("EZ2 Lotto 4PM result is out:01").size)
        // A message the service does not recognise posts nothing.
        assertEquals(0, push("Something else:42").size)
        assertEquals("EZ2 Lotto : EZ2 Lotto 9PM result is out", text(push("EZ2 Lotto 9PM result is out:01").single()))
    }

    @Test
    fun anAnnouncementIsPostedWhateverTheSwitches() {
        // The general switch is off, yet the announcement still posts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_pcso_message", false).commit()
        val posted = push("No draws on Christmas day:99").single()
        assertEquals("No draws on Christmas day", text(posted))
        // There is no content intent, so tapping the notification opens nothing.
        assertNull(posted.contentIntent)
        assertEquals("NOTI_PCSOLOTTO", posted.channelId)
    }
}
