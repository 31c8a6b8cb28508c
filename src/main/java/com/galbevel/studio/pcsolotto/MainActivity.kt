/*
 * Hosts the app's main navigation. It locks orientation from a resource flag, then builds either a
 * drawer layout or a navigation-only layout, and both put a ResultsFragment into flContent. Menu
 * selections swap the content fragment and record the page index in the companion's currentPage,
 * and the reload action later reads that index. Sharing to Facebook creates a CallbackManager,
 * which onActivityResult forwards results to. A repeating AsyncTask waits for SlashActivity's
 * interstitial ad and shows it once it is loaded.
 */
package com.galbevel.studio.pcsolotto

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.galbevel.studio.pcsolotto.firebase.logEvent
import com.galbevel.studio.pcsolotto.fragment.AppSuggestFragment
import com.galbevel.studio.pcsolotto.fragment.DonateFragment
import com.galbevel.studio.pcsolotto.fragment.FrequencyFragment
import com.galbevel.studio.pcsolotto.fragment.LuckyDrawFragment
import com.galbevel.studio.pcsolotto.fragment.NewsListFragment
import com.galbevel.studio.pcsolotto.fragment.ResultsFragment
import com.galbevel.studio.pcsolotto.model.LottoResult
import com.galbevel.studio.pcsolotto.model.NewsHeadline
import com.galbevel.studio.pcsolotto.model.NewsItem
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced on every share and stays null until the first one, so onActivityResult forwards
     * only to the most recent manager.
     */
    private var callbackManager: CallbackManager? = null
    private var shareDialog: ShareDialog? = null
    private var toolbar: Toolbar? = null
    /**
     * Only AdLoadTask increments this, and it caps polling; because it is an instance field, a
     * recreated activity starts again from 0.
     */
    private var adRetryCount: Int = 0

    /**
     * Used when portrait_only is false. It styles the toolbar, checks the first menu item and
     * shows ResultsFragment, without creating a drawer toggle.
     */
    private fun setupNavigationOnly() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setTitleTextColor(Color.WHITE)
        val childCount = toolbar?.childCount
        // Every TextView child found before the title gets the app font, and the one whose text
        // equals the title also gets 24sp and ends the loop.
        for (i in 0..childCount!! - 1) {
            val toolBarCh = toolbar?.getChildAt(i)
            if (toolBarCh is TextView) {
                toolBarCh.setTypeface(MyApplication.appFont)
                if (toolBarCh.getText() == toolbar?.title) {
                    toolBarCh.setTextSize(24f)
                    break
                }
            }
        }
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val selectedMenu = navigationView.getMenu().getItem(0)
        selectedMenu.isChecked = true

        var fragment: Fragment? = null
        try {
            // If reflection fails, the fragment stays null, and the !! on the replace call throws.
            fragment = ResultsFragment::class.java.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace swaps out whatever fragment is in flContent, and commit applies the change
        // asynchronously.
        transaction.replace(R.id.flContent, fragment!!)
        transaction.commit()
    }

    /**
     * Portrait setup; unlike setupNavigationOnly, only the title TextView gets the font, and its
     * size depends on screen density.
     */
    fun setupDrawerLayout(savedInstanceState: Bundle?) {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setTitleTextColor(Color.WHITE)
        val childCount = toolbar?.childCount
        for (i in 0..childCount!! - 1) {
            val toolBarCh = toolbar?.getChildAt(i)
            if (toolBarCh is TextView) {
                if (toolBarCh.getText() == toolbar?.title) {
                    toolBarCh.setTypeface(MyApplication.appFont)
                    // A density of 1.5 or below, such as 1.5 on hdpi, gives 20sp; higher
                    // densities, such as 2.0, give 24sp.
                    val scaleFactor = resources.displayMetrics.density
                    if (scaleFactor <= 1.5f)
                        toolBarCh.setTextSize(20f)
                    else
                        toolBarCh.setTextSize(24f)
                    break
                }
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The toggle ties the toolbar's navigation button to the drawer. syncState matches the
        // indicator to the drawer's open or closed state before the icon is replaced with
        // ic_drawer.
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()
        toolbar?.setNavigationIcon(R.drawable.ic_drawer)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val selectedMenu = navigationView.getMenu().getItem(0)
        selectedMenu.isChecked = true

        var fragment: Fragment? = null
        try {
            fragment = ResultsFragment::class.java.newInstance()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.flContent, fragment!!)
        transaction.commit()
    }

    /**
     * The click_share event is logged before checking canShow, so it is recorded even when no
     * dialog appears.
     */
    fun shareOnFacebook() {
        logEvent("click_share", "")
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(this)
        // ShareCallback receives the outcome only if onActivityResult passes the result on to this
        // callbackManager.
        shareDialog?.registerCallback(callbackManager, ShareCallback())
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val linkContent = ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.facebook_share_title))
                    .setContentDescription(getString(R.string.facebook_share_detail))
                    .setContentUrl(Uri.parse("https://www.facebook.com/sample-lottery-page/")).build()
            shareDialog?.show(linkContent)
        }
    }

    /**
     * Each content item sets currentPage (0 to 5), the toolbar title and a fragment class.
     * Settings and rate start other activities and return early, leaving the page and fragment
     * unchanged. An unknown id loads ResultsFragment but keeps the old currentPage and title.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val itemId = item.itemId
        val fragmentClass: Class<*>
        if (itemId == R.id.nav_lotto) {
            currentPage = 0
            toolbar?.title = "PCSO Result"
            fragmentClass = ResultsFragment::class.java
        } else if (itemId == R.id.nav_frequency) {
            currentPage = 1
            toolbar?.title = "Frequency"
            fragmentClass = FrequencyFragment::class.java
        } else if (itemId == R.id.nav_new) {
            currentPage = 2
            toolbar?.title = "How to play"
            fragmentClass = NewsListFragment::class.java
        } else if (itemId == R.id.nav_luck) {
            currentPage = 3
            toolbar?.title = "Quick pick"
            fragmentClass = LuckyDrawFragment::class.java
        } else if (itemId == R.id.nav_app) {
            currentPage = 4
            toolbar?.title = "More App"
            fragmentClass = AppSuggestFragment::class.java
        } else if (itemId == R.id.nav_setting) {
            val newSettings = Intent(this@MainActivity, SettingsActivity::class.java)
            startActivity(newSettings)
            return true
        } else if (itemId == R.id.nav_rate) {
            logEvent("menu_click_rate", "")
            try {
                // If no app handles the market: scheme, startActivity throws
                // ActivityNotFoundException, which is caught to show a toast.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galbevel.studio.pcsolotto")))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, "Can not found Google Play", Toast.LENGTH_SHORT).show()
            }
            return true
        } else if (itemId == R.id.nav_donate) {
            currentPage = 5
            toolbar?.title = "Donate"
            fragmentClass = DonateFragment::class.java
        } else {
            fragmentClass = ResultsFragment::class.java
        }

        var fragment: Fragment? = null
        try {
            // newInstance needs a public no-argument constructor; if it fails, fragment stays null
            // and the !! below throws.
            fragment = fragmentClass.newInstance() as Fragment
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.flContent, fragment!!)
        transaction.commit()
        try {
            // When the layout has no drawer_layout view, the lookup gives null and the safe call
            // skips closing.
            val drawer = findViewById(R.id.drawer_layout) as DrawerLayout?
            drawer?.closeDrawer(GravityCompat.START)
        }
        catch (npe: NullPointerException) {

        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Before the first share, callbackManager is null and the result is ignored.
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        } catch (e: NullPointerException) {
        }

    }

    /**
     * Orientation is requested before setContentView. appContext and currentPage are reset before
     * the layout setup, which branches on the same portrait_only flag.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Lock portrait or landscape
        if (resources.getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
        setContentView(R.layout.activity_main)
        appContext = this
        currentPage = 0

        if (resources.getBoolean(R.bool.portrait_only)) {
            setupDrawerLayout(savedInstanceState)
        } else {
            setupNavigationOnly()
        }
        // While adLoaded is false, every creation of this activity starts a new ad polling task.
        if (!adLoaded) {
            try {
                AdLoadTask().execute("")
            } catch (npe: NullPointerException) {

            }

        }
        // Sets MainActivity's own analytics field, which is separate from MyApplication.analytics
        // read by EmergencyActivity.
        analytics = FirebaseAnalytics.getInstance(this)
    }

    /**
     * Back launches the home screen instead of finishing, so this activity stays alive in its
     * task.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle action bar item clicks here.
        val id = item.itemId
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // On page 0, every non-null fragment is cast to ResultsFragment and its
            // FetchResultsTask is started. On other pages, a toast appears once per fragment.
            logEvent("click_reload", "")
            val fragmentManager = supportFragmentManager
            val fragments = fragmentManager.fragments
            if (null == fragments) {
                return super.onOptionsItemSelected(item)
            } else {
                try {
                    for (fragment in fragments) {
                        if (fragment != null) {
                            // A fragment of another class throws ClassCastException, and the catch
                            // turns it into a "Sorry cannot reload" toast; fragments earlier in
                            // the list have already started reloading by then.
                            if (currentPage == 0) {
                                val resultsFragment = fragment as ResultsFragment?
                                resultsFragment!!.FetchResultsTask().execute("")
                            } else {
                                Toast.makeText(this@MainActivity, "This page cannot reload", Toast.LENGTH_LONG).show()
                            }

                        }
                    }
                } catch(cce: ClassCastException) {
                    Log.e("Item Select", cce.message)
                    Toast.makeText(this@MainActivity, "Sorry cannot reload", Toast.LENGTH_LONG).show()
                } catch(npe: NullPointerException) {
                    Log.e("Item Select", npe.message)
                    Toast.makeText(this@MainActivity, "Sorry cannot reload", Toast.LENGTH_LONG).show()
                }

            }
        } else if (id == R.id.action_facebook) {
            shareOnFacebook()
        }

        // Both branches fall through to the superclass result, including after a reload or a
        // share.
        return super.onOptionsItemSelected(item)
    }

    protected override fun onPause() {
        super.onPause()
        // Deactivating on pause and activating on resume lets the Facebook SDK track app sessions
        // in pairs.
        AppEventsLogger.deactivateApp(this)
    }

    protected override fun onResume() {
        super.onResume()
        AppEventsLogger.activateApp(this)
    }

    /**
     * doInBackground only sleeps 500 ms. onPostExecute then runs on the main thread: if the ad
     * exists but is not loaded, it schedules another task while adRetryCount is at most 8. That
     * gives nine retries after the first run, about five seconds in total.
     */
    private inner class AdLoadTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg urls: String): String {
            try {
                Thread.sleep(500)
            } catch (ie: InterruptedException) {
                Thread.interrupted()
            }

            return "np"
        }

        override fun onPostExecute(result: String) {
            try {
                // If interstitialAd is null, the safe call yields null, which matches neither
                // false nor true, so no retry is scheduled and nothing is shown.
                if (SlashActivity.interstitialAd?.isLoaded() == false) {
                    if (adRetryCount <= 8) {
                        adRetryCount++
                        AdLoadTask().execute()
                    } else {
                        return
                    }

                }
            } catch (npe: NullPointerException) {
                return
            }

            try {
                // Showing the ad schedules no further task, so polling stops once the ad is
                // displayed.
                if (SlashActivity.interstitialAd?.isLoaded() == true) {
                    SlashActivity.interstitialAd?.show()
                }
            } catch (npe: NullPointerException) {
                return
            }

        }
    }

    /**
     * Logs one analytics event per share outcome; the error and result objects are not read.
     */
    class ShareCallback internal constructor() : FacebookCallback<Sharer.Result> {

        override fun onCancel() {
            logEvent("click_share_cancel", "")
        }

        override fun onError(error: FacebookException) {
            logEvent("click_share_error", "")
        }

        override fun onSuccess(result: Sharer.Result?) {
            logEvent("click_share_success", "")
        }
    }

    /**
     * Process-wide state reached from other classes as MainActivity fields. It survives activity
     * recreation but not process restart. In this file only currentPage, appContext and analytics
     * are written, and appContext holds the activity instance itself.
     */
    companion object {
        var sharedPrefs: SharedPreferences? = null
        var currentPage: Int = 0
        var appContext: Context? = null
        var adLoaded: Boolean = false
        var dialogShown: Boolean = false
        var analytics: FirebaseAnalytics? = null
        var selectedItem: LottoResult? = null
        var selectedDatePosition = 0
        var newsHeadlines: ArrayList<NewsHeadline>? = null
        var drawDates: ArrayList<LottoResult>? = null
        var appList: ArrayList<NewsItem>? = null
    }
}
