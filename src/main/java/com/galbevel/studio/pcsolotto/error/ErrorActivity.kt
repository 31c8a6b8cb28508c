/*
 * Screen from which the user retries the data load by tapping the loading layout, and which then
 * moves on to MainActivity. A tap starts LoadTask. LoadTask registers the device when a Firebase
 * token exists, fetches merged draw data through PcsoApi, and parses it into
 * MainActivity.selectedItem and MainActivity.drawDates. On success it waits for the interstitial
 * ad requested in onCreate, polling through RetryAdTask, then starts MainActivity and finishes; on
 * failure it shows an error text. The ad lives in the companion object, so clearing it in
 * onDestroy affects any task still polling.
 */
package com.galbevel.studio.pcsolotto.error

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galbevel.studio.pcsolotto.MainActivity
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.api.PcsoApi
import com.galbevel.studio.pcsolotto.model.LottoResult
import com.galbevel.studio.pcsolotto.registration.DeviceRegistrar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONArray
import org.json.JSONException

class ErrorActivity : AppCompatActivity(), View.OnClickListener {

    private var toolbar: Toolbar? = null
    /**
     * This counts RetryAdTask reschedules for this activity instance. Nothing resets it, so a
     * second successful load in the same instance gets fewer polls.
     */
    private var retryCount = 0

    /**
     * This is set in onCreate, and LoadTask dereferences it with !!, so the tasks rely on onCreate
     * having run.
     */
    var errorText: TextView? = null
        private set

    /**
     * Expects a two-element array: index 0 holds draw objects and index 1 holds id/date pairs. It
     * writes MainActivity's shared fields as it goes. It returns true only when both parts parse
     * and at least one date entry was read.
     */
    private fun parseResponse(jArray: JSONArray?): Boolean {
        if (jArray == null) return false
        // One object is reused for every draw entry, so selectedItem ends up holding the last
        // entry's values; with three entries it shows the third.
        val result = LottoResult()
        val drawDates = ArrayList<LottoResult>()
        try {
            val drawArray = jArray.getJSONArray(0)
            for (i in 0 until drawArray.length()) {
                val json_data = drawArray.getJSONObject(i)
                result.result1 = json_data.getString("id")
                result.result2 = json_data.getString("date")
                result.result3 = json_data.getString("d1")
                result.result4 = json_data.getString("d2")
                result.result5 = json_data.getString("d3")
                result.result6= json_data.getString("d4")
                result.result7 = json_data.getString("d5")
                result.result8 = json_data.getString("d6")
                result.result9 = json_data.getString("d7")
                result.result10 = json_data.getString("d8")
                result.result11= json_data.getString("d9")
                result.result12 = json_data.getString("d10")
                result.result13 = json_data.getString("d11")
                result.result14 = json_data.getString("d12")
                result.result15= json_data.getString("d13")
                result.result16 = json_data.getString("d14")
                result.result17 = json_data.getString("d15")
                result.result18 = json_data.getString("d16")
                result.result19= json_data.getString("d17")
                result.result20 = json_data.getString("d18")
                result.result21 = json_data.getString("d19")
                result.result22 = json_data.getString("d20")
                result.result23= json_data.getString("d21")
                result.result24 = json_data.getString("d22")
                MainActivity.selectedItem = result
            }
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e)
            return false
        }

        try {
            val dateArray = jArray.getJSONArray(1)
            for (i in 0 until dateArray.length()) {
                val json_data = dateArray.getJSONObject(i)
                val item = LottoResult()
                item.result2 = json_data.getString("date")
                item.result1 = json_data.getString("id")
                drawDates.add(item)
            }
            // drawDates is replaced only after every entry parses, but selectedItem was already set
            // by the block above.
            MainActivity.drawDates = drawDates
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data " + e)
            return false
        }

        try {
            // An empty array at index 1 parses without error but leaves drawDates empty, which
            // counts as failure.
            if (drawDates.size == 0 || MainActivity.selectedItem == null) {
                return false
            }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    private inner class LoadTask : AsyncTask<String, Void, String>() {
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the fetch
         * throws, which makes onPostExecute show the error text.
         */
        private var responseArray: JSONArray? = null

        override fun onPreExecute() {
            errorText!!.text = resources.getString(R.string.load)
        }

        override fun doInBackground(vararg params: String): String {
            // This local shadows the field of the same name and is copied into it once the fetch
            // returns.
            var responseArray: JSONArray?
            var status: String
            try {
                val instanceId = FirebaseInstanceId.getInstance()
                // Registration runs only when the token is non-null. The fetch happens in both branches.
                if (instanceId!!.token != null) {
                    val registrar = DeviceRegistrar(getBaseContext())
                    registrar.register()
                    responseArray = PcsoApi.fetchMergeData()
                } else {
                    responseArray = PcsoApi.fetchMergeData()
                }
                this.responseArray = responseArray
                // The result is ignored here. onPostExecute parses the same array again on the
                // main thread, uses that outcome, and writes MainActivity's fields a second time.
                parseResponse(responseArray)
                // The status is only p or np, and onPostExecute does not read it.
                status = "p"
            } catch (e: Exception) {
                Log.e("LoadError", "Slash")
                status = "np"
            }

            try { // Sleep for 500 milliseconds.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return status
        }

        override fun onPostExecute(result: String) {
            // Goes straight to MainActivity when there is no ad object or the ad has loaded. Otherwise
            // it hands over to RetryAdTask polling.
            if (parseResponse(responseArray)) {
                if (interstitialAd != null) {
                    if (interstitialAd!!.isLoaded()) {
                        val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                        startActivity(intent)
                        this@ErrorActivity.finish()
                    } else {
                        RetryAdTask().execute("")
                    }
                } else {
                    val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                    startActivity(intent)
                    this@ErrorActivity.finish()
                }
            } else {
                // The layout stays tappable, so the user can start another LoadTask.
                errorText!!.text = resources.getString(R.string.error_massage)
            }
        }
    }

    // Polls the interstitial ad a limited number of times, then opens MainActivity.
    private inner class RetryAdTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        /**
         * This only supplies the half-second delay between ad checks; the returned value is
         * unused.
         */
        override fun doInBackground(vararg params: String): String {
            try { // Sleep for 500 milliseconds.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return "np"
        }

        override fun onPostExecute(result: String) {
            try {
                if (interstitialAd!!.isLoaded()) {
                    val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                    startActivity(intent)
                    this@ErrorActivity.finish()
                } else if (retryCount <= 7) {
                    retryCount++
                    RetryAdTask().execute()
                } else {
                    val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                    startActivity(intent)
                    this@ErrorActivity.finish()
                }
            } catch (e: NullPointerException) {
                val intent = Intent(this@ErrorActivity, MainActivity::class.java)
                startActivity(intent)
                this@ErrorActivity.finish()
            }

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The loading layout is the only view wired to this listener, so a tap on it is what
            // starts each load.
            R.id.layout_loading -> {
                LoadTask().execute()
            }
        }
    }

    companion object {

        /**
         * Held in the companion, so it is shared by all instances, replaced on each onCreate and
         * released on each onDestroy.
         */
        protected var interstitialAd: InterstitialAd? = null
            private set
    }

    override fun onDestroy() {
        // Because the field is shared, a RetryAdTask still pending after this point takes its
        // NullPointerException path.
        interstitialAd = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val params = Bundle()
        params.putString("screen_name", "ErrorScreen")
        params.putString("screen_class", "ErrorActivity")
        // When analytics is null, no screen_view event is logged.
        MyApplication.analytics?.logEvent("screen_view", params)
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.typeface = MyApplication.appFont
        // The ad request starts before the click listener is set, so the ad can load while the
        // user has not yet tapped.
        loadInterstitialAd()
        val layoutLoading = findViewById<LinearLayout>(R.id.layout_loading)
        layoutLoading.setOnClickListener(this)
        errorText = findViewById<TextView>(R.id.textError)
        errorText!!.typeface = MyApplication.appFont
        val loadingText = findViewById<TextView>(R.id.txt_loading)
        loadingText.typeface = MyApplication.appFont
    }



    /**
     * Any IllegalStateException ends loading early. If the constructor throws, interstitialAd
     * stays null. If a later step fails, the new object stays assigned without a loaded ad.
     */
    private fun loadInterstitialAd() {
        // Load an interstitial ad; falls back to a fixed ad unit id if the configured one fails.
        var adRequest: AdRequest
        try {
            adRequest = AdRequest.Builder().build()
            interstitialAd = InterstitialAd(this)
        } catch (e: IllegalStateException) {
            return
        }

        try {
            // Any Exception here, not only IllegalStateException, switches to the fixed fallback
            // id.
            interstitialAd!!.setAdUnitId(MyApplication.adUnitId)
        } catch (e: Exception) {
            try {
                interstitialAd!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            } catch (e: IllegalStateException) {
                return
            }

        }

        try {
            // The ad loads asynchronously, and the tasks poll isLoaded to see when it has
            // finished.
            interstitialAd!!.loadAd(adRequest)
        } catch (e: IllegalStateException) {
            return
        }

    }

}
