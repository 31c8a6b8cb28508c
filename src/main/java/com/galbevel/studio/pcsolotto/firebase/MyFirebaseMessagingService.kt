/*
 * Turns each incoming push message into a local notification. onMessageReceived pulls the
 * "message" data field and hands it to showNotification, which treats the last three characters as
 * a type code (":00" to ":12", or ":99") and the rest as the text. The code, the user's boolean
 * preferences and, for the timed draws, an "11am", "4pm" or "9pm" marker in the text decide
 * whether anything is shown. Game results get a tap intent that opens SlashActivity with the type
 * in the "push" extra, while announcements get expandable big text and no tap intent. Every
 * notification goes on the "NOTI_PCSOLOTTO" channel, which is created before posting on Android O
 * and later.
 */
package com.galbevel.studio.pcsolotto.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.SlashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.math.BigDecimal

/**
 * Keeps no fields; each message is handled on its own, from its text and the current shared
 * preferences.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The message must be at least three characters long, or the substring calls throw. For
     * example, "6/45 result 1-2-3-4-5-6:07" splits into the code ":07" and the text "6/45 result
     * 1-2-3-4-5-6".
     */
    private fun showNotification(message: String) {

        // Stays -1, meaning nothing is posted, when the code is unknown or the matching preference
        // is off.
        var notificationType = -1
        // The suffix is stripped here, so the displayed text never shows the type code.
        val msg_content = message.substring(0, message.length - 3)

        // Every key below is read with a default of true, so a preference the user never touched
        // counts as enabled.
        val prefs =
            PreferenceManager.getDefaultSharedPreferences(this)

        //Notification Type
        if (message.substring(message.length - 3) == ":00") {
            //ALL PCSO
            if (prefs.getBoolean("notifications_pcso_message", true))
                // Single-draw games need only their one preference; no time marker is checked.
                notificationType = 0
        } else if (message.substring(message.length - 3) == ":01") {
            //ALL EZ2
            if (prefs.getBoolean("notifications_ez_message_11am", true)) {
                // The three time checks for a timed game are independent, so any enabled slot
                // whose marker appears in the lowercased text sets the type. For example, "EZ2 4PM
                // 12-05" with the 4pm preference off and the others on matches no enabled slot and
                // stays -1. Text with no time marker is never shown, even with every slot enabled.
                if (msg_content.toLowerCase().contains("11am"))
                    notificationType = 1
            }
            if (prefs.getBoolean("notifications_ez_message_4pm", true)) {
                if (msg_content.toLowerCase().contains("4pm"))
                    notificationType = 1
            }
            if (prefs.getBoolean("notifications_ez_message_9pm", true)) {
                if (msg_content.toLowerCase().contains("9pm"))
                    notificationType = 1
            }
        } else if (message.substring(message.length - 3) == ":02") {
            //ALL SWER2
            if (prefs.getBoolean("notifications_sw_message_11am", true)) {
                // Same slot rule as the ":01" branch, keyed to this game's own three preferences.
                if (msg_content.toLowerCase().contains("11am"))
                    notificationType = 2
            }
            if (prefs.getBoolean("notifications_sw_message_4pm", true)) {
                if (msg_content.toLowerCase().contains("4pm"))
                    notificationType = 2
            }
            if (prefs.getBoolean("notifications_sw_message_9pm", true)) {
                if (msg_content.toLowerCase().contains("9pm"))
                    notificationType = 2
            }
        } else if (message.substring(message.length - 3) == ":03") {
            //ALL 4D
            if (prefs.getBoolean("notifications_4d_message", true))
                // Each single-draw branch maps its code to a matching type number, so ":03" gives
                // 3 and so on through ":09" giving 9.
                notificationType = 3
        } else if (message.substring(message.length - 3) == ":04") {
            //ALL 6D
            if (prefs.getBoolean("notifications_6d_message", true))
                notificationType = 4
        } else if (message.substring(message.length - 3) == ":05") {
            //ALL GRAND655
            if (prefs.getBoolean("notifications_grand655_message", true))
                notificationType = 5
        } else if (message.substring(message.length - 3) == ":06") {
            //ALL LO642
            if (prefs.getBoolean("notifications_lotto642_message", true))
                notificationType = 6
        } else if (message.substring(message.length - 3) == ":07") {
            //ALL MEGA645
            if (prefs.getBoolean("notifications_mega645_message", true))
                notificationType = 7
        } else if (message.substring(message.length - 3) == ":08") {
            //ALL SUPER649
            if (prefs.getBoolean("notifications_super649_message", true))
                notificationType = 8
        } else if (message.substring(message.length - 3) == ":09") {
            //ALL ULTRA658
            if (prefs.getBoolean("notifications_ultra658_message", true))
                notificationType = 9
        } else if (message.substring(message.length - 3) == ":10") {
            //ALL STL 2D
            if (prefs.getBoolean("notifications_stl_2d_message_11am", true)) {
                // The STL branches repeat the per-slot rule, with types 10 to 12.
                if (msg_content.toLowerCase().contains("11am"))
                    notificationType = 10
            }
            if (prefs.getBoolean("notifications_stl_2d_message_4pm", true)) {
                if (msg_content.toLowerCase().contains("4pm"))
                    notificationType = 10
            }
            if (prefs.getBoolean("notifications_stl_2d_message_9pm", true)) {
                if (msg_content.toLowerCase().contains("9pm"))
                    notificationType = 10
            }
        } else if (message.substring(message.length - 3) == ":11") {
            //ALL STL PARES
            if (prefs.getBoolean("notifications_stl_pares_message_11am", true)) {
                if (msg_content.toLowerCase().contains("11am"))
                    notificationType = 11
            }
            if (prefs.getBoolean("notifications_stl_pares_message_4pm", true)) {
                if (msg_content.toLowerCase().contains("4pm"))
                    notificationType = 11
            }
            if (prefs.getBoolean("notifications_stl_pares_message_9pm", true)) {
                if (msg_content.toLowerCase().contains("9pm"))
                    notificationType = 11
            }
        } else if (message.substring(message.length - 3) == ":12") {
            //ALL STL SWER3
            if (prefs.getBoolean("notifications_stl_swer3_message_11am", true)) {
                if (msg_content.toLowerCase().contains("11am"))
                    notificationType = 12
            }
            if (prefs.getBoolean("notifications_stl_swer3_message_4pm", true)) {
                if (msg_content.toLowerCase().contains("4pm"))
                    notificationType = 12
            }
            if (prefs.getBoolean("notifications_stl_swer3_message_9pm", true)) {
                if (msg_content.toLowerCase().contains("9pm"))
                    notificationType = 12
            }
        } else if (message.substring(message.length - 3) == ":99") {
            //ALL ANNOUNCEMENT
            notificationType = 99
        }


        // Announcements (":99") skip every preference check, so a ":99" suffix is always shown.
        if (notificationType != -1) {
            // Declared var because the announcement branch replaces it with a fresh builder.
            var builder = NotificationCompat.Builder(this, "NOTI_PCSOLOTTO")

            // Base settings shared by game types; the branches below only add the text and the
            // icon.
            builder.setContentTitle(resources.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            // Default icon for the version. Each type branch sets the icon again, so this only
            // matters if no branch matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                builder.color = resources.getColor(R.color.colorPrimaryDark)
            } else {
                builder.setSmallIcon(R.drawable.noti)
            }

            // Game text is the localized game title, then " : ", then the stripped message. On
            // Lollipop and later every game uses the same icon and colour; only older versions get
            // a per-game icon.
            if (notificationType == 0) {
                builder.setContentText(resources.getText(R.string.title_pcso_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti)
                }
            } else if (notificationType == 1) {
                builder.setContentText(resources.getText(R.string.title_ez_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    // Older versions get a game-specific icon here, unlike the generic one used
                    // for type 0.
                    builder.setSmallIcon(R.drawable.noti_ez2)
                }
            } else if (notificationType == 2) {
                builder.setContentText(resources.getText(R.string.title_sw_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_swer2)
                }
            } else if (notificationType == 3) {
                builder.setContentText(resources.getText(R.string.title_4d_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_4d)
                }
            } else if (notificationType == 4) {
                builder.setContentText(resources.getText(R.string.title_6d_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_6d)
                }
            } else if (notificationType == 5) {
                builder.setContentText(resources.getText(R.string.title_grand655_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_grand655)
                }
            } else if (notificationType == 6) {
                builder.setContentText(resources.getText(R.string.title_lotto642_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_lotto642)
                }
            } else if (notificationType == 7) {
                builder.setContentText(resources.getText(R.string.title_mega645_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_mega645)
                }
            } else if (notificationType == 8) {
                builder.setContentText(resources.getText(R.string.title_super649_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_super649)
                }
            } else if (notificationType == 9) {
                builder.setContentText(resources.getText(R.string.title_ultra658_message_notifications).toString() + " : " + msg_content)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti_ultra655)
                }
            } else if (notificationType == 10) {
                builder.setContentText(resources.getText(R.string.title_stl_2d_message_notifications).toString() + " : " + msg_content)
                // The STL types set the Lollipop-style icon and colour without a version check, so
                // older versions show the same icon as well.
                builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                builder.color = resources.getColor(R.color.colorPrimaryDark)
            } else if (notificationType == 11) {
                builder.setContentText(resources.getText(R.string.title_stl_pares_message_notifications).toString() + " : " + msg_content)
                builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                builder.color = resources.getColor(R.color.colorPrimaryDark)
            } else if (notificationType == 12) {
                builder.setContentText(resources.getText(R.string.title_stl_swer3_message_notifications).toString() + " : " + msg_content)
                builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                builder.color = resources.getColor(R.color.colorPrimaryDark)
            } else if (notificationType == 99) {
                // A new builder discards the priority, default vibration and sound set above, so
                // announcements post without PRIORITY_HIGH and DEFAULT_VIBRATE. Sound is added
                // back further down for every type.
                builder = NotificationCompat.Builder(this, "NOTI_PCSOLOTTO")

                builder.setContentTitle(resources.getString(R.string.app_name))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_noti_lolipop)
                    builder.color = resources.getColor(R.color.colorPrimaryDark)
                } else {
                    builder.setSmallIcon(R.drawable.noti)
                }
                // The plain text is used while collapsed, and the big text style below shows the
                // full announcement when expanded.
                builder.setContentText(msg_content)

                val bigTextStyle = NotificationCompat.BigTextStyle()
                bigTextStyle.bigText(msg_content)

                builder.setStyle(bigTextStyle)
            }

            // Only game results get a tap action; announcements carry no content intent.
            if (notificationType != 99) {
                // Truncating the millisecond clock to Int keeps its low 32 bits, which may be
                // negative. A different request code per post keeps each PendingIntent separate,
                // so FLAG_UPDATE_CURRENT cannot overwrite the "push" extra of an earlier
                // notification's intent.
                val requestCode = System.currentTimeMillis().toInt()
                // Creates an explicit intent for an Activity in your app
                val resultIntent = Intent(applicationContext, SlashActivity::class.java)
                // If SlashActivity is already on top, it is reused and receives this intent
                // instead of a new instance starting; any activities above an existing instance
                // are cleared.
                resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP

                // Carries the type (0 to 12) so the opened screen can tell which game the result
                // belongs to.
                resultIntent.putExtra("push", notificationType)

                val resultPendingIntent =
                    PendingIntent.getActivity(
                        this, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    )

                builder.setContentIntent(resultPendingIntent)
            }

            // Dismisses the notification when the user taps it.
            builder.setAutoCancel(true)
            // Needed for announcements, whose fresh builder has no sound set.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            // Same truncation as requestCode. Each post gets a fresh id, so results stack instead
            // of replacing each other. Two posts in the same millisecond share an id, and the later
            // one replaces the earlier.
            val notificationId = BigDecimal(System.currentTimeMillis()).toInt()
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            //since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Channel name and description come from resources, so the user sees them
                // localized in system settings.
                val name: CharSequence = getString(R.string.channel_name)
                val description = getString(R.string.channel_description)
                // On Android O and later the channel importance, not the builder priority, decides
                // how intrusive the notification is, so PRIORITY_HIGH above only takes effect on
                // older versions.
                val importance = NotificationManager.IMPORTANCE_DEFAULT

                // The id must match the one passed to every builder, or the notification is
                // dropped on Android O and later.
                val mChannel = NotificationChannel("NOTI_PCSOLOTTO", name, importance)
                mChannel.description = description
                mChannel.setShowBadge(true)
                mChannel.canShowBadge()
                mChannel.enableVibration(true)

                // Runs on every post. Creating a channel that already exists does not change its
                // importance, so a changed importance value here reaches only fresh installs.
                notificationManager.createNotificationChannel(mChannel)
            }

            // Uses the time-based id, so each result appears as a separate notification.
            notificationManager.notify(notificationId, builder.build())
        }

    }

    /**
     * Every payload is routed to showNotification through the "message" field; other data keys are
     * not read.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        remoteMessage.from // Sender ID
        remoteMessage.getData() // Data payload


        // A payload without a "message" key yields null, and the !! throws NullPointerException
        // here before anything is shown.
        val msg = remoteMessage.getData().get("message")
        showNotification(msg!!)

    }

}
