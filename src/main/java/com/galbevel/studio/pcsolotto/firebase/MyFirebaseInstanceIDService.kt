/*
 * When the Firebase instance ID token is refreshed, this service reports the new token to a
 * registration server in one HTTP GET. The request also carries the device's ANDROID_ID, the app's
 * notification preferences and its version code. onTokenRefresh gets the token and passes it to
 * sendRegistrationToServer, which builds the query URL and runs the request on the calling thread
 * through the Firebase Performance OkHttp wrapper. Preferences are read fresh on every refresh,
 * and nothing is kept in fields between calls.
 */
package com.galbevel.studio.pcsolotto.firebase

import android.content.Context
import android.preference.PreferenceManager
import android.provider.Settings
import android.content.pm.PackageManager
import com.galbevel.studio.pcsolotto.MyApplication
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {
    /**
     * Every preference read here defaults to true when unset, so a device that has never changed
     * its settings reports every notification as on. A null regId is concatenated as the text
     * null.
     */
    private fun sendRegistrationToServer(regId: String?) {
        //        Get ANDROID_ID
        val androidId = Settings.Secure.getString(baseContext.contentResolver, Settings.Secure.ANDROID_ID)

//        Get Settings
        val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val notiAll = prefs.getBoolean("notifications_pcso_message", true)
        var notiEz: Boolean
        val notiEz11am = prefs.getBoolean("notifications_ez_message_11am", true)
        val notiEz4pm = prefs.getBoolean("notifications_ez_message_4pm", true)
        val notiEz9pm = prefs.getBoolean("notifications_ez_message_9pm", true)
        var notiSw: Boolean
        val notiSw11am = prefs.getBoolean("notifications_sw_message_11am", true)
        val notiSw4pm = prefs.getBoolean("notifications_sw_message_4pm", true)
        val notiSw9pm = prefs.getBoolean("notifications_sw_message_9pm", true)
        val noti4d = prefs.getBoolean("notifications_4d_message", true)
        val noti6d = prefs.getBoolean("notifications_6d_message", true)
        val notiGrand655 = prefs.getBoolean("notifications_grand655_message", true)
        val notiLotto642 = prefs.getBoolean("notifications_lotto642_message", true)
        val notiMega645 = prefs.getBoolean("notifications_mega645_message", true)
        val notiSuper649 = prefs.getBoolean("notifications_super649_message", true)
        val notiUltra658 = prefs.getBoolean("notifications_ultra658_message", true)
        var notiStl2d: Boolean
        val notiStl2d11am = prefs.getBoolean("notifications_stl_2d_message_11am", true)
        val notiStl2d4pm = prefs.getBoolean("notifications_stl_2d_message_4pm", true)
        val notiStl2d9pm = prefs.getBoolean("notifications_stl_2d_message_9pm", true)
        var notiStlPares: Boolean
        val notiStlPares11am = prefs.getBoolean("notifications_stl_pares_message_11am", true)
        val notiStlPares4pm = prefs.getBoolean("notifications_stl_pares_message_4pm", true)
        val notiStlPares9pm = prefs.getBoolean("notifications_stl_pares_message_9pm", true)
        var notiStlSwer3: Boolean
        val notiStlSwer3_11am = prefs.getBoolean("notifications_stl_swer3_message_11am", true)
        val notiStlSwer3_4pm = prefs.getBoolean("notifications_stl_swer3_message_4pm", true)
        val notiStlSwer3_9pm = prefs.getBoolean("notifications_stl_swer3_message_9pm", true)
        // Stays 0 when the package lookup below throws NameNotFoundException, so the server then
        // receives appversion=0.
        var versionCode = 0

        // Each grouped flag is true when any of its 11am, 4pm or 9pm slots is enabled. The server
        // gets only the combined value, never the individual slots. For example, 11am off, 4pm off
        // and 9pm on sends noti_ez=true.
        notiEz = if (notiEz11am || notiEz4pm || notiEz9pm) {
            true
        } else {
            false
        }

        notiSw = if (notiSw11am || notiSw4pm || notiSw9pm) {
            true
        } else {
            false
        }

        notiStl2d = if (notiStl2d11am || notiStl2d4pm || notiStl2d9pm) {
            true
        } else {
            false
        }

        notiStlPares = if (notiStlPares11am || notiStlPares4pm || notiStlPares9pm) {
            true
        } else {
            false
        }

        notiStlSwer3 = if (notiStlSwer3_11am || notiStlSwer3_4pm || notiStlSwer3_9pm) {
            true
        } else {
            false
        }

        //        Select API ENDPOINT
        val registrationBase = MyApplication.registrationBase
        val baseUrl = if ((registrationBase != null) && registrationBase != "") {
            "https://$registrationBase"
        } else
            "https://registration.example/api/gcm3/"

        try {
            val packageManager = baseContext.packageManager
            val packageInfo = packageManager.getPackageInfo(baseContext.packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Values are joined as plain strings, so each Boolean appears as true or false and
        // versionCode appears as a decimal number.
        val url = baseUrl +
                "registerpcso.php?" +
                "regId=" + regId +
                "&device_id=" + androidId +
                "&noti_all=" + notiAll +
                "&noti_ez=" + notiEz +
                "&noti_sw=" + notiSw +
                "&noti_4d=" + noti4d +
                "&noti_6d=" + noti6d +
                "&noti_grand655=" + notiGrand655 +
                "&noti_lotto642=" + notiLotto642 +
                "&noti_mega645=" + notiMega645 +
                "&noti_super649=" + notiSuper649 +
                "&noti_ultra658=" + notiUltra658 +
                "&noti_stl_2d=" + notiStl2d +
                "&noti_stl_pares=" + notiStlPares +
                "&noti_stl_swer3=" + notiStlSwer3 +
                "&appversion=" + versionCode

        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
        request.url(url)
        // run calls build() on the Builder to produce the Request, and newCall wraps that Request
        // in a Call that has not yet executed.
        val call = request.run { okHttpClient.newCall(build()) }
        try {
            // Blocks until the server answers. The body is never read, and closing the response
            // releases its connection.
            val response = FirebasePerfOkHttpClient.execute(call)
            response.close()
        } catch (e: IOException) {
            // An IOException is only printed, so a failed registration is not retried by this
            // method.
            e.printStackTrace()
        }

    }

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        // getToken() may return null if no token is available yet, and that value is passed on
        // unchanged.
        val refreshedToken = FirebaseInstanceId.getInstance().getToken()

        sendRegistrationToServer(refreshedToken)
    }
}
