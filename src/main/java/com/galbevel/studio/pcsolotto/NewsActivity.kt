/*
 * Shows the detail of one news item. onCreate asks for the orientation that the portrait_only
 * resource calls for, attaches a banner ad, reads the news_id extra and installs a custom action
 * bar. It starts LoadNewsTask only when the device is already in that orientation; when a
 * different orientation is requested, the system recreates the activity and the new instance does
 * the load. LoadNewsTask fetches the item on a background thread into the newsItem field, then
 * fills the toolbar title and detail text on the main thread, using views that setupDetailView
 * looks up at that moment.
 */
package com.galbevel.studio.pcsolotto

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.galbevel.studio.pcsolotto.ads.AdBanner
import com.galbevel.studio.pcsolotto.api.NewsFetcher
import com.galbevel.studio.pcsolotto.model.NewsHeadline
import com.galbevel.studio.pcsolotto.rate.AppRater
import com.google.android.gms.ads.AdRequest

class NewsActivity : FragmentActivity() {

    private var detailText: TextView? = null
    private var newsItem: NewsHeadline? = null
    private var newsId: String? = null
    private var toolbarTitle: TextView? = null
    /**
     * True only when the current orientation already matches the required one, and it is the sole
     * gate for starting the load in onCreate.
     */
    private var orientationSet = false

    private fun setupDetailView() {
        detailText = findViewById<TextView>(R.id.txt_detail)
        detailText?.typeface = MyApplication.appFont
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentOrient = resources.configuration.orientation
        // For example, with portrait_only true and the device in landscape, portrait is requested,
        // orientationSet stays false and this instance never loads the news.
        if (resources.getBoolean(R.bool.portrait_only)) {
            if (currentOrient != Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                orientationSet = true
            }
        } else {
            if (currentOrient != Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                orientationSet = true
            }
        }

        setContentView(R.layout.activity_news)

        // Any failure while building or loading the ad is only logged, so the screen still opens
        // without a banner.
        try {
            val adContainer = findViewById<RelativeLayout>(R.id.adMobView)
            val adView = AdBanner(this, false).adView
            adContainer.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            Log.e("Ads", "Ads error : " + e.message)
        }

        val extras = intent.extras
        // With no extras at all, the safe call yields a null newsId; with extras but no key, "0"
        // is used as the default.
        newsId = try {
            extras?.getString("news_id", "0")
        } catch (e: NullPointerException) {
            "0"
        }


        val actionBarView = LayoutInflater.from(this@NewsActivity).inflate(
            R.layout.custom_actionbar_center, null
        )
        val head = actionBarView.findViewById<TextView>(R.id.title_text)
        head.text = resources.getString(R.string.app_name)
        toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle?.typeface = MyApplication.appFont

        val button = actionBarView.findViewById<ImageButton>(R.id.imageButton)
        button.setOnClickListener {
            val i = Intent(this@NewsActivity, SettingsActivity::class.java)
            startActivity(i)
        }
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.customView = actionBarView
        actionBar?.setDisplayShowCustomEnabled(true)

        // Load only when no orientation change is pending
        if (orientationSet) {
            LoadNewsTask().execute()
        }

        // Only a KotlinNullPointerException from the rater is swallowed; any other exception
        // still escapes onCreate.
        try {
            AppRater.showIfDue(this@NewsActivity)
        } catch (ignored: KotlinNullPointerException) {
        }
    }

    override fun onResume() {
        super.onResume()
        val b = Bundle()
        b.putString("screen_name", "NewsDetailScreen")
        b.putString("screen_class", "NewsActivity")
        MyApplication.analytics?.logEvent("screen_view", b)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    private inner class LoadNewsTask : AsyncTask<String, Void, String>() {

        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@NewsActivity)
            progressDialog?.setMessage(resources.getString(R.string.load))
            progressDialog?.show()
        }

        /**
         * Returns "p" when the fetch gives a non-null item and "np" when it gives null or throws,
         * including the NullPointerException thrown here for a null newsId.
         */
        override fun doInBackground(vararg urls: String): String {
            var state = "np"
            try {
                newsItem = NewsFetcher.fetchNewsDetail(newsId ?: throw NullPointerException())
                if (newsItem != null) {
                    state = "p"
                }
            } catch (e: Exception) {
                state = "np"
            }

            try {
                // A fixed one-second pause after the fetch, which also keeps the progress dialog
                // up for at least that long.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return state
        }

        override fun onPostExecute(result: String) {
            // The detail view is looked up only here, so detailText stays null until the first
            // task finishes.
            setupDetailView()

            // On "np" the title and detail views keep their layout text, and only the dialog is
            // dismissed.
            if (result == "p") {
                toolbarTitle!!.text = newsItem!!.title
                detailText!!.text = newsItem!!.summary
            }
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
}
