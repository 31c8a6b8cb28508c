/*
 * Fetches news headlines from a PHP endpoint, either as a page of items chosen by start or as one
 * item chosen by news_id. Both fetch methods build the same base URL, using MyApplication.apiBase
 * in place of the default prefix when it is set. Each appends a secret_key made by md5 from the
 * package name. Each then does one synchronous GET through FirebasePerfOkHttpClient and maps the
 * News_* fields of the returned JSON array into NewsHeadline objects. Network failures and
 * JSONException are logged, and the caller gets an empty list or a default NewsHeadline.
 */
package com.galbevel.studio.pcsolotto.api

import android.util.Log
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.model.NewsHeadline
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object NewsFetcher {

    // Hex digest without zero padding, as expected by the server.
    fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray(charset("utf-8")))
            val messageDigest = digest.digest()
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // The 0xFF mask drops the sign extension of negative bytes. Each byte then becomes
                // one or two hex digits, for example 0x0A gives a and 0xAB gives ab, so the
                // 16-byte digest yields 16 to 32 characters.
                hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // This is reached only when the MD5 algorithm is unavailable.
        return ""
    }


    fun fetchNewsList(start: Int): ArrayList<NewsHeadline> {
        var urlNews = "https://backend.example/api/mysql3/android/pcso/"

        if(MyApplication.apiBase!=null&&MyApplication.apiBase!=""){
            // This replaces the whole default prefix, and apipcsonew.php is appended with no
            // separator, so apiBase must include the path and its trailing slash.
            urlNews = "https://"+MyApplication.apiBase
        }
        val newsHeadlineList = ArrayList<NewsHeadline>()
        val okHttpClient = OkHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url("$urlNews" +
                "apipcsonew.php?secret_key="+md5("com.galbevel.studio.pcsolotto")+"&start=" + start)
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
            // An empty responseText, left by a failed request, throws JSONException here and
            // yields an empty list.
            val jArray = JSONArray(responseText)
            for (i in 0..jArray.length() - 1) {
                val json_data = jArray.getJSONObject(i)
                val item = NewsHeadline()
                // Integer.parseInt throws NumberFormatException for a non-numeric News_id. Only
                // JSONException is caught, so that exception reaches the caller.
                item.id = Integer.parseInt(json_data.getString("News_id"))
                item.title = json_data.getString("News_title")
                item.summary = json_data.getString("News_detail")
                item.date = json_data.getString("News_date")
                item.image = json_data.getString("News_photo")
                // Items already added stay in the list if a later entry throws JSONException.
                newsHeadlineList.add(item)
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e)
        }

        return newsHeadlineList
    }

    @JvmStatic
    fun fetchNewsDetail(news_id: String): NewsHeadline {
        var urlNews = "https://backend.example/api/mysql3/android/pcso/"

        if(MyApplication.apiBase!=null&&MyApplication.apiBase!=""){
            urlNews = "https://"+MyApplication.apiBase
        }
        val newsHeadline = NewsHeadline()
        val okHttpClient = OkHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url("$urlNews" +
                "apipcsonew.php?secret_key="+md5("com.galbevel.studio.pcsolotto")+"&news_id=" + news_id)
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
            val jArray = JSONArray(responseText)
            // Every entry overwrites the same object, so the last entry wins. An empty array
            // returns the NewsHeadline as constructed. A JSONException partway through leaves the
            // fields that were set from the partly read entry.
            for (i in 0..jArray.length() - 1) {
                val json_data = jArray.getJSONObject(i)
                newsHeadline.id = Integer.parseInt(json_data.getString("News_id"))
                newsHeadline.title = json_data.getString("News_title")
                newsHeadline.summary = json_data.getString("News_detail")
                newsHeadline.date = json_data.getString("News_date")
                newsHeadline.image = json_data.getString("News_photo")
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e)
        }

        return newsHeadline
    }


}
