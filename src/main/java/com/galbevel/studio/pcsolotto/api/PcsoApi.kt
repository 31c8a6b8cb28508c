/*
 * Fetches lottery data from a remote PHP API and uploads the device's notification settings to it,
 * using OkHttp calls wrapped by Firebase Performance's execute. Every request follows the same
 * path: pick the base URL from MyApplication.apiBase or a fixed default, attach the MD5-hex
 * secret_key, run the call synchronously, read the body as a string, then parse it as a JSON
 * array. The calls block the calling thread until the server answers, so they have to run off
 * Android's main thread. Network and parse failures are logged and swallowed, so callers get null
 * or empty results, never an exception from these paths.
 */
package com.galbevel.studio.pcsolotto.api

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.model.LottoDraw
import com.galbevel.studio.pcsolotto.model.LottoResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object PcsoApi {

    /**
     * Hashes the UTF-8 bytes of s with MD5 and hex-encodes the digest, giving the secret_key value
     * that every request sends.
     */
    fun md5Hex(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray(Charsets.UTF_8))
            val messageDigest = digest.digest()
            val hexString = StringBuffer()
            for (b in messageDigest) {
                // Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and is written
                // "ff" rather than "ffffffff". No zero padding is added, so byte 0x0A is written
                // "a" and the result can be shorter than 32 characters.
                hexString.append(Integer.toHexString(0xFF and b.toInt()))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when the MD5 algorithm is unavailable. In that case the secret_key sent is
        // empty.
        return ""
    }

    /**
     * POSTs only the secret_key to merge_apipcso.php and returns the parsed array, or null when
     * the request fails or the body is not a JSON array.
     */
    fun fetchMergeData(): JSONArray? {
        var jArray: JSONArray? = null
        var result = ""

        val formBody = FormBody.Builder()
            .add("secret_key", md5Hex("com.galbevel.studio.pcsolotto"))
            .build()

        val apiBase = MyApplication.apiBase
        var apiDomain = "https://api.example/api/mysql3/android/pcso/"
        if (apiBase != null && apiBase != "") {
            apiDomain = "https://$apiBase"
        }

        val client = OkHttpClient()
        val request = Request.Builder()
            .url(apiDomain + "merge_apipcso.php")
            .post(formBody)
            .build()
        try {
            // Runs synchronously. An IOException here leaves result as the empty string.
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            result = response.body!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e1: KotlinNullPointerException) {
            // a missing body leaves the result empty
        }
        try {
            // An empty result makes the JSONArray constructor throw, so any network failure ends
            // here and returns null.
            jArray = JSONArray(result)
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }

        return jArray
    }

    /**
     * Reports the messaging token, device id, app version code and one flag per game to
     * merge_apipcso_config.php, and returns the server's JSON array or null.
     */
    fun uploadNotificationSettings(mContext: Context): JSONArray?{

        var nToken: String
        try {
            // A missing token is sent as an empty regId rather than stopping the upload.
            nToken = FirebaseInstanceId.getInstance().token!!
        } catch (e: KotlinNullPointerException) {
            nToken = ""
        }

        val deviceId = Settings.Secure.getString(
            mContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        var versionCode = 0
        try {
            versionCode = mContext.packageManager.getPackageInfo(
                mContext.packageName, 0
            ).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // version code stays 0
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)

        // Every key defaults to true, so a preference the user never touched is reported as
        // enabled.
        val all_message = sharedPref.getBoolean("notifications_pcso_message", true)

        val ez_11am_message = sharedPref.getBoolean("notifications_ez_message_11am", true)
        val ez_4pm_message = sharedPref.getBoolean("notifications_ez_message_4pm", true)
        val ez_9pm_message = sharedPref.getBoolean("notifications_ez_message_9pm", true)

        val sw_11am_message = sharedPref.getBoolean("notifications_sw_message_11am", true)
        val sw_4pm_message = sharedPref.getBoolean("notifications_sw_message_4pm", true)
        val sw_9pm_message = sharedPref.getBoolean("notifications_sw_message_9pm", true)

        val four_message = sharedPref.getBoolean("notifications_4d_message", true)
        val six_message = sharedPref.getBoolean("notifications_6d_message", true)

        val grand655_message = sharedPref.getBoolean("notifications_grand655_message", true)
        val lotto642_message = sharedPref.getBoolean("notifications_lotto642_message", true)
        val mega645_message = sharedPref.getBoolean("notifications_mega645_message", true)
        val super649_message = sharedPref.getBoolean("notifications_super649_message", true)
        val ultra658_message = sharedPref.getBoolean("notifications_ultra658_message", true)

        val stl_2d_11am_message = sharedPref.getBoolean("notifications_stl_2d_message_11am", true)
        val stl_2d_4pm_message = sharedPref.getBoolean("notifications_stl_2d_message_4pm", true)
        val stl_2d_9pm_message = sharedPref.getBoolean("notifications_stl_2d_message_9pm", true)

        val stl_pares_11am_message = sharedPref.getBoolean("notifications_stl_pares_message_11am", true)
        val stl_pares_4pm_message = sharedPref.getBoolean("notifications_stl_pares_message_4pm", true)
        val stl_pares_9pm_message = sharedPref.getBoolean("notifications_stl_pares_message_9pm", true)

        val stl_swer3_11am_message = sharedPref.getBoolean("notifications_stl_swer3_message_11am", true)
        val stl_swer3_4pm_message = sharedPref.getBoolean("notifications_stl_swer3_message_4pm", true)
        val stl_swer3_9pm_message = sharedPref.getBoolean("notifications_stl_swer3_message_9pm", true)

        // The three draw-time switches for each game collapse into one flag that is true if any
        // time is enabled. For example, only the 4pm switch on still sends "true", so the server
        // gets no per-time detail.
        val ez_message = (ez_11am_message || ez_4pm_message || ez_9pm_message)
        val sw_message = (sw_11am_message || sw_4pm_message || sw_9pm_message)
        val stl_2d_message = (stl_2d_11am_message || stl_2d_4pm_message || stl_2d_9pm_message)
        val stl_pares_message = (stl_pares_11am_message || stl_pares_4pm_message || stl_pares_9pm_message)
        val stl_swer3_message = (stl_swer3_11am_message || stl_swer3_4pm_message || stl_swer3_9pm_message)

        var result = ""
        // Boolean flags travel as the strings "true" or "false", and the version code as its
        // decimal string, which is 0 when the package lookup failed.
        val formBody = FormBody.Builder()
            .add("secret_key", md5Hex("com.galbevel.studio.pcsolotto"))
            .add("regId", nToken)
            .add("device_id", deviceId)
            .add("noti_all", all_message.toString())
            .add("noti_ez", ez_message.toString())
            .add("noti_sw", sw_message.toString())
            .add("noti_4d", four_message.toString())
            .add("noti_6d", six_message.toString())
            .add("noti_grand655", grand655_message.toString())
            .add("noti_lotto642", lotto642_message.toString())
            .add("noti_mega645", mega645_message.toString())
            .add("noti_super649", super649_message.toString())
            .add("noti_ultra658", ultra658_message.toString())
            .add("noti_stl_2d", stl_2d_message.toString())
            .add("noti_stl_pares", stl_pares_message.toString())
            .add("noti_stl_swer3", stl_swer3_message.toString())
            .add("appversion", versionCode.toString())
            .build()

        val apiBase = MyApplication.apiBase
        var apiDomain = "https://api.example/api/mysql3/android/pcso/"
        if (apiBase != null && apiBase != "") {
            apiDomain = "https://$apiBase"
        }
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(apiDomain + "merge_apipcso_config.php")
            .post(formBody)
            .build()
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            result = response.body!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KotlinNullPointerException) {
            // a missing body leaves the result empty
        }

        var jArray: JSONArray? = null
        try {
            jArray = JSONArray(result)
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
            // Returns null here on parse failure, the same value fetchMergeData gives in that
            // case.
            return null
        }
        return jArray
    }

    /**
     * GETs apistatic.php with the secret key and the given type in the query string, and turns
     * each element into a LottoDraw.
     */
    fun fetchDrawsByType(id: String): ArrayList<LottoDraw> {
        val list = ArrayList<LottoDraw>()
        var jArray: JSONArray? = null
        var result = ""

        val apiBase = MyApplication.apiBase
        var apiDomain = "https://api.example/api/mysql3/android/pcso/"
        if (apiBase != null && apiBase != "") {
            apiDomain = "https://$apiBase"
        }
        // Both values are concatenated straight into the query string with no URL encoding.
        val fetchURL =
            apiDomain + "apistatic.php?secret_key=" + md5Hex("com.galbevel.studio.pcsolotto") + "&type=" + id
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(fetchURL)
            .build()
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            result = response.body!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e1: KotlinNullPointerException) {
            // a missing body leaves the result empty
        }

        try {
            jArray = JSONArray(result)

            // Each element needs "id", "date" and "draw". A missing key throws and is caught
            // below, so the list keeps only the draws parsed before it; if the third element lacks
            // "draw", two draws are returned.
            for (i in 0 until jArray.length()) {
                val jo = jArray.getJSONObject(i)
                val drawId = jo.getString("id")
                val draw_date = jo.getString("date")
                val draw = jo.getString("draw")
                list.add(LottoDraw(drawId, draw_date, draw))
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
        // Comes back empty when the request fails or the body is not a JSON array.
        return list
    }

    /**
     * GETs apipcso.php for one draw id and copies the fields of the returned object into a fresh
     * LottoResult.
     */
    fun fetchDrawById(id: String): LottoResult {
        val mLottoResult = LottoResult()

        var jArray: JSONArray? = null
        var result = ""

        val apiBase = MyApplication.apiBase
        var apiDomain = "https://api.example/api/mysql3/android/pcso/"
        if (apiBase != null && apiBase != "") {
            apiDomain = "https://$apiBase"
        }

        val stringURL =
            apiDomain + "apipcso.php?secret_key=" + md5Hex("com.galbevel.studio.pcsolotto") + "&id=" + id
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(stringURL)
            .build()
        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            result = response.body!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e1: KotlinNullPointerException) {
            // a missing body leaves the result empty
        }

        try {
            jArray = JSONArray(result)
            // Each element overwrites the same fields, so with several objects the last one wins.
            // With an empty array, the LottoResult keeps its constructed values.
            for (i in 0 until jArray.length()) {
                val jObj = jArray.getJSONObject(i)
                // Fields are offset by two: result1 holds id, result2 holds date, and each dN goes
                // into result(N+2), so d22 ends in result24. If a key is missing partway, the
                // fields before it are already set and the later ones keep their earlier values.
                mLottoResult.result1 = jObj.getString("id")
                mLottoResult.result2 = jObj.getString("date")
                mLottoResult.result3 = jObj.getString("d1")
                mLottoResult.result4 = jObj.getString("d2")
                mLottoResult.result5 = jObj.getString("d3")
                mLottoResult.result6 = jObj.getString("d4")
                mLottoResult.result7 = jObj.getString("d5")
                mLottoResult.result8 = jObj.getString("d6")
                mLottoResult.result9 = jObj.getString("d7")
                mLottoResult.result10 = jObj.getString("d8")
                mLottoResult.result11 = jObj.getString("d9")
                mLottoResult.result12 = jObj.getString("d10")
                mLottoResult.result13 = jObj.getString("d11")
                mLottoResult.result14 = jObj.getString("d12")
                mLottoResult.result15 = jObj.getString("d13")
                mLottoResult.result16 = jObj.getString("d14")
                mLottoResult.result17 = jObj.getString("d15")
                mLottoResult.result18 = jObj.getString("d16")
                mLottoResult.result19 = jObj.getString("d17")
                mLottoResult.result20 = jObj.getString("d18")
                mLottoResult.result21 = jObj.getString("d19")
                mLottoResult.result22 = jObj.getString("d20")
                mLottoResult.result23 = jObj.getString("d21")
                mLottoResult.result24 = jObj.getString("d22")
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
        }
        return mLottoResult
    }

}
