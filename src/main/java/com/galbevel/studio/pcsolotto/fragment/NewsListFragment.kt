/*
 * Shows a paged list of news headlines under an ad banner and loads more as the user scrolls to
 * the bottom. The scroll listener sets the loading flag and starts a NewsLoadTask. That task
 * fetches the page at offset newsCount off the main thread, appends it to the shared
 * MainActivity.newsHeadlines list the adapter wraps, and moves newsCount to the new size. The flag
 * is cleared only after a full page arrives, so a short page or a failed fetch stops further
 * loading. Tapping a row opens NewsActivity with that headline's id.
 */
package com.galbevel.studio.pcsolotto.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galbevel.studio.pcsolotto.MainActivity
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.NewsActivity
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.ads.AdBanner
import com.galbevel.studio.pcsolotto.api.NewsFetcher
import com.galbevel.studio.pcsolotto.customview.NewsAdapter
import com.galbevel.studio.pcsolotto.firebase.logEvent
import com.galbevel.studio.pcsolotto.model.NewsHeadline
import com.galbevel.studio.pcsolotto.rate.AppRater
import com.google.android.gms.ads.AdRequest

/**
 * Shows the news feed a page at a time, appending each page to the shared
 * MainActivity.newsHeadlines list that the adapter displays.
 */
class NewsListFragment : Fragment(), AdapterView.OnItemClickListener {

    private var listView: ListView? = null
    private var adapter: NewsAdapter? = null
    /**
     * Keeps a second task from starting while one runs, and stays true once paging has ended.
     */
    private var loading: Boolean = false
    /**
     * Offset for the next fetch; it matches the size of MainActivity.newsHeadlines after each
     * successful load.
     */
    var newsCount: Int = 0
    private var rootView: View? = null
    private val handler = Handler()
    private var cache: HashMap<Any, Any>? = null

    fun clearCache() {
        cache?.clear()
    }

    private fun showErrorState() {
        // Only a failed first page empties the list; a later one keeps the pages already loaded.
        if (newsCount == 0) adapter?.clear()
        logEvent("err_load_news", "")

        val emptyView = rootView?.findViewById<TextView>(android.R.id.empty)
        emptyView?.visibility = View.VISIBLE
        emptyView?.typeface = MyApplication.appFont
        listView?.setEmptyView(emptyView)
    }

    override fun onResume() {
        super.onResume()

        val bundle = Bundle()
        bundle.putString("screen_name", "ListNewsScreen")
        bundle.putString("screen_class", "MainActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The position indexes the shared list directly because the adapter is built over that
        // same list object.
        val newsList = MainActivity.newsHeadlines ?: return
        val intent = Intent(activity, NewsActivity::class.java)
        intent.putExtra("news_id", "" + newsList[position].id)
        startActivity(intent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_news_lotto, container, false)
        rootView = layout

        try {
            val adContainer = layout.findViewById<View>(R.id.adMobView)
            // If the fragment has no context, context!! throws here, and so does a failed cast
            // below; the catch logs it so the view is still built without the ad.
            val adView = AdBanner(context!!, false).adView
            (adContainer as RelativeLayout).addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            Log.e("Ads", "Ads error : ${e.message}")
        }

        listView = rootView?.findViewById(R.id.list_news)

        // A list kept from an earlier view resumes paging at its size, so with 16 headlines
        // already held the next fetch starts at offset 16.
        val existingEntries = MainActivity.newsHeadlines
        if (existingEntries != null) {
            newsCount = existingEntries.size
        } else {
            MainActivity.newsHeadlines = ArrayList()
        }

        val fragmentActivity = activity
        val newsEntries = MainActivity.newsHeadlines
        // Sharing the list is what lets onPostExecute add rows with addAll and then
        // notifyDataSetChanged.
        if (fragmentActivity != null && newsEntries != null) {
            adapter = NewsAdapter(fragmentActivity, R.layout.item_news_layout, newsEntries)
            listView?.setAdapter(adapter)
        }

        listView?.setOnItemClickListener(this)
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Load the next page once the end of the list is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    // With an empty list, 0 + 0 equals a total of 0, so this same check also
                    // starts the first page.
                    loading = true
                    // Posting defers the task start until after the current scroll callback has
                    // returned.
                    handler.postDelayed({ NewsLoadTask().execute("") }, 0)
                }
            }
        })

        try {
            val ctx = context
            if (ctx != null) {
                // Only a KotlinNullPointerException from the rater is swallowed; any other
                // exception still propagates out of onCreateView.
                AppRater.showIfDue(ctx)
            }
        } catch (e: KotlinNullPointerException) {}

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    inner class NewsLoadTask : AsyncTask<String, Void, String>() {
        private var items: ArrayList<NewsHeadline>? = null
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            try {
                if (progressDialog == null) {
                    // Calling resources while the fragment is detached throws
                    // IllegalStateException; it is swallowed so the load goes ahead without a
                    // dialog.
                    progressDialog = ProgressDialog.show(activity, "", resources.getString(R.string.load), true)
                }
            } catch (e: NullPointerException) {
            } catch (e: IllegalStateException) {
            }
        }

        override fun doInBackground(vararg urls: String): String {
            // onPostExecute ignores this code and judges success by whether items was set.
            var code = "np"
            try {
                items = NewsFetcher.fetchNewsList(newsCount)
                code = "p"
            } catch (e: Exception) {}

            try {
                // Every result is delayed by half a second, whether the fetch succeeded or failed.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return code
        }

        override fun onPostExecute(result: String) {
            val newsList = items
            if (newsList != null) {
                MainActivity.newsHeadlines?.addAll(newsList)
                adapter?.notifyDataSetChanged()

                val allEntries = MainActivity.newsHeadlines
                if (allEntries != null) {
                    newsCount = allEntries.size
                    // A short page means there is nothing more to load
                    if (newsList.size >= 8) {
                        loading = false
                    }
                }
            } else {
                // Loading also stays true after a failure, so further scrolling does not retry.
                showErrorState()
            }

            try {
                val dialog = progressDialog
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
            } finally {
                // The reference is dropped even if dismissing throws.
                progressDialog = null
            }
        }
    }
}
