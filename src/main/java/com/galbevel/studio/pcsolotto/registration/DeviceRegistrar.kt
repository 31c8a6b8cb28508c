/*
 * Registers the device with a server in one HTTP GET. It reads the Firebase instance token, the
 * ANDROID_ID, the notification preferences and the app version, and puts them into a query string.
 * The request goes through OkHttp wrapped by Firebase Performance. The call blocks until a
 * response or an IOException, so register() has to run off the main thread; Android rejects
 * network calls made on the main thread. The server's reply is never read, and only a transport
 * failure is reported, in the log.
 */
package com.galbevel.studio.pcsolotto.registration

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import com.galbevel.studio.pcsolotto.MyApplication
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class DeviceRegistrar(private val context: Context) {
    fun register() {
        val instanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        // token is declared non-null, so a null token from Firebase throws at this assignment,
        // before any URL is built.
        val token: String = instanceId.token

        val androidId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val basePath: String

        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Every preference defaults to true when unset, so a device with no saved settings
        // registers for all notifications.
        val regPCSONotification = sp.getBoolean("notifications_pcso_message", true)
        val regEZNotification11am = sp.getBoolean("notifications_ez_message_11am", true)
        val regEZNotification4pm = sp.getBoolean("notifications_ez_message_4pm", true)
        val regEZNotification9pm = sp.getBoolean("notifications_ez_message_9pm", true)

        val regSWNotification11am = sp.getBoolean("notifications_sw_message_11am", true)
        val regSWNotification4pm = sp.getBoolean("notifications_sw_message_4pm", true)
        val regSWNotification9pm = sp.getBoolean("notifications_sw_message_9pm", true)
        val reg4DNotification = sp.getBoolean("notifications_4d_message", true)
        val reg6DNotification = sp.getBoolean("notifications_6d_message", true)
        val regGrand655Notification = sp.getBoolean("notifications_grand655_message", true)
        val regLotto642Notification = sp.getBoolean("notifications_lotto642_message", true)
        val regMega645Notification = sp.getBoolean("notifications_mega645_message", true)
        val regSuper649Notification = sp.getBoolean("notifications_super649_message", true)
        val regUltra658Notification = sp.getBoolean("notifications_ultra658_message", true)

        val regStl2DNotification11am = sp.getBoolean("notifications_stl_2d_message_11am", true)
        val regStl2DNotification4pm = sp.getBoolean("notifications_stl_2d_message_4pm", true)
        val regStl2DNotification9pm = sp.getBoolean("notifications_stl_2d_message_9pm", true)

        val regStlParesNotification11am = sp.getBoolean("notifications_stl_pares_message_11am", true)
        val regStlParesNotification4pm = sp.getBoolean("notifications_stl_pares_message_4pm", true)
        val regStlParesNotification9pm = sp.getBoolean("notifications_stl_pares_message_9pm", true)

        val regStlSwer3Notification11am = sp.getBoolean("notifications_stl_swer3_message_11am", true)
        val regStlSwer3Notification4pm = sp.getBoolean("notifications_stl_swer3_message_4pm", true)
        val regStlSwer3Notification9pm = sp.getBoolean("notifications_stl_swer3_message_9pm", true)

        //ez2
        var regEZNotification = regEZNotification11am || regEZNotification4pm || regEZNotification9pm
        //sw
        var regSWNotification = regSWNotification11am || regSWNotification4pm || regSWNotification9pm

        //stl2D
        var regStl2DNotification = regStl2DNotification11am || regStl2DNotification4pm || regStl2DNotification9pm
        //stlPares
        var regStlParesNotification = regStlParesNotification11am || regStlParesNotification4pm || regStlParesNotification9pm
        //stlSwer3
        var regStlSwer3Notification = regStlSwer3Notification11am || regStlSwer3Notification4pm || regStlSwer3Notification9pm

        if (MyApplication.registrationBase != null && MyApplication.registrationBase != "" )
            basePath = "https://" + MyApplication.registrationBase

        else
            basePath = "https://results.example/api/gcm3/"

        // Stays 0 when the package lookup fails.
        var appversion = 0

        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appversion = pInfo.versionCode
        } catch (e1: PackageManager.NameNotFoundException) {
            // the version is then sent as 0
        }

        // Boolean values appear in the query as the text "true" or "false".
        var url = (basePath
                + "registerpcso.php?regId=" + token
                + "&device_id=" + androidId
                + "&noti_all=" + regPCSONotification
                + "&noti_ez=" + regEZNotification
                + "&noti_sw=" + regSWNotification
                + "&noti_4d=" + reg4DNotification
                + "&noti_6d=" + reg6DNotification
                + "&noti_grand655=" + regGrand655Notification
                + "&noti_lotto642=" + regLotto642Notification
                + "&noti_mega645=" + regMega645Notification
                + "&noti_super649=" + regSuper649Notification
                + "&noti_ultra658=" + regUltra658Notification
                + "&noti_stl_2d=" + regStl2DNotification
                + "&noti_stl_pares=" + regStlParesNotification
                + "&noti_stl_swer3=" + regStlSwer3Notification
                + "&appversion=" + appversion)

        Log.e("Device", androidId)

        val client = OkHttpClient()
        val builder = Request.Builder()
        builder.url(url)
        val request = builder.build()

        try {
            // The response is closed without reading its body, which releases the connection. The
            // HTTP status is not checked, so an error reply counts the same as success.
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
}
