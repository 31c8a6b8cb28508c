/*
 * Downloads a JSON array of app entries with one blocking HTTP GET and turns each entry whose
 * app_show_android field contains PCSO into a NewsItem. FirebasePerfOkHttpClient.execute runs the
 * call on the calling thread, and the response text then feeds a JSONArray parse. A network
 * failure leaves the text empty, which the parse rejects, so the caller gets an empty list instead
 * of an exception.
 */
package com.galbevel.studio.pcsolotto.api

import android.util.Log
import com.galbevel.studio.pcsolotto.model.NewsItem
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.util.Locale

object AppListFetcher {

    fun fetchAppList(): ArrayList<NewsItem> {
        val appList = ArrayList<NewsItem>()
        val okHttpClient = OkHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url("https://backend.example/api/mysql3/api_app.php")
        val request = requestBuilder.build()
        val call = okHttpClient.newCall(request)

        var responseText = ""
        try {
            val response = FirebasePerfOkHttpClient.execute(call)
            responseText = response.body!!.string()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: KotlinNullPointerException) {
        }


        try {
            // An empty or non-array response throws JSONException here, so the loop is skipped and
            // the list stays empty.
            val jArray = JSONArray(responseText)
            for (i in 0 until jArray.length()) {
                val json_data = jArray.getJSONObject(i)
                var isThai = false
                try {
                    // The locale is read for each entry, and only the country code TH selects the
                    // _th name and detail fields.
                    val country = Locale.getDefault().country
                    if (country == "TH") {
                        isThai = true
                    }
                } catch (e: Exception) {
                }

                // Thai devices get the localized name and detail.
                val item: NewsItem
                if (isThai) {
                    item = NewsItem(json_data.getString("app_id"), json_data.getString("app_name_th"), json_data.getString("app_detail_th")
                            , json_data.getString("app_icon")
                            , json_data.getString("app_url"))
                } else {
                    item = NewsItem(json_data.getString("app_id"), json_data.getString("app_name"), json_data.getString("app_detail")
                            , json_data.getString("app_icon")
                            , json_data.getString("app_url"))
                }
                // The item is built before this filter, so an excluded entry that lacks a field
                // still throws JSONException; parsing then stops and only the entries added before
                // it are returned.
                val show_android = json_data.getString("app_show_android")
                // This is a case-sensitive substring match: a value such as PCSO,OTHER passes, but
                // pcso does not.
                if (show_android.contains("PCSO")) {
                    appList.add(item)
                }
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e)
        }

        return appList
    }


}
