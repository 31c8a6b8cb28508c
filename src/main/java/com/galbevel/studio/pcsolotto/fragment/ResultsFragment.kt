/*
 * Shows lottery results for one draw date, with a spinner to pick the date and a list of that
 * draw's entries. When the view is created and MainActivity's shared selectedItem or drawDates is
 * missing, FetchResultsTask downloads a merged JSON array, parseResponse fills those shared
 * fields, and bindData builds the spinner labels and list rows from them. Picking another date
 * calls onItemSelected, which starts LoadResultTask to fetch that draw by id and bind again. The
 * companion's initialized flag absorbs the selection callback that follows each programmatic
 * rebind, so only real user picks start a load.
 */
package com.galbevel.studio.pcsolotto.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.galbevel.studio.pcsolotto.MainActivity
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.ads.AdBanner
import com.galbevel.studio.pcsolotto.api.PcsoApi
import com.galbevel.studio.pcsolotto.customview.PcsoResultAdapter
import com.galbevel.studio.pcsolotto.customview.SpinnerItemAdapter
import com.galbevel.studio.pcsolotto.firebase.logEvent
import com.galbevel.studio.pcsolotto.model.LottoResult
import com.galbevel.studio.pcsolotto.rate.AppRater
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONException

/**
 * Displays the list of PCSO results along with a date spinner for navigation.
 */
class ResultsFragment : Fragment(), AdapterView.OnItemSelectedListener {

    /**
     * Kept so showLoadError can find the empty-state view after creation.
     */
    private var rootView: View? = null
    /**
     * Rebuilt on each bindData in the same order as drawDates, so a spinner position also indexes
     * drawDates.
     */
    private var dateLabels: ArrayList<String>? = null

    /**
     * Logs a screen-view event every time the fragment resumes; with no analytics instance nothing
     * is logged.
     */
    override fun onResume() {
        super.onResume()
        val params = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "PcsoScreen")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        }
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While initialized is false, one callback is swallowed and the flag is armed; the next
     * selection loads. Example: after a rebind sets initialized false, the callback from
     * setSelection only flips it to true, and a user pick of position 3 then starts
     * LoadResultTask.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (initialized) {
            LoadResultTask().execute()
        } else {
            initialized = true
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Drops the companion's view references so the shared fields do not keep a destroyed view;
     * later task callbacks reach them only through safe calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dateSpinner = null
        resultListView = null
    }

    /**
     * Parses the response containing result rows and individual draws.
     */
    private fun parseResponse(response: JSONArray?): Boolean {
        // A null response means the fetch failed, so the caller shows the error view.
        if (response == null) return false

        // First array holds the draw rows; a single result object is filled from each row in turn.
        val drawResult = LottoResult()
        try {
            val drawArray = response.getJSONArray(0)
            val count = drawArray.length()
            // Every row overwrites the same object, so selectedItem ends up holding the last row;
            // with zero rows, selectedItem keeps whatever value it had before.
            for (i in 0 until count) {
                val obj = drawArray.getJSONObject(i)
                drawResult.apply {
                    // id goes to result1, date to result2, and d1 to d22 fill result3 to result24,
                    // which collectDrawEntries reads.
                    result1 = obj.getString("id")
                    result2 = obj.getString("date")
                    result3 = obj.getString("d1")
                    result4 = obj.getString("d2")
                    result5 = obj.getString("d3")
                    result6 = obj.getString("d4")
                    result7 = obj.getString("d5")
                    result8 = obj.getString("d6")
                    result9 = obj.getString("d7")
                    result10 = obj.getString("d8")
                    result11 = obj.getString("d9")
                    result12 = obj.getString("d10")
                    result13 = obj.getString("d11")
                    result14 = obj.getString("d12")
                    result15 = obj.getString("d13")
                    result16 = obj.getString("d14")
                    result17 = obj.getString("d15")
                    result18 = obj.getString("d16")
                    result19 = obj.getString("d17")
                    result20 = obj.getString("d18")
                    result21 = obj.getString("d19")
                    result22 = obj.getString("d20")
                    result23 = obj.getString("d21")
                    result24 = obj.getString("d22")
                }
                MainActivity.selectedItem = drawResult
            }
        } catch (e: JSONException) {
            // A missing key or a non-array first element fails the whole parse, even if
            // selectedItem was already set from earlier rows.
            Log.e("log_tag", "Error parsing data $e")
            return false
        }

        // Second array carries the date list for the spinner.
        val dateList = ArrayList<LottoResult>()
        try {
            // Each date entry keeps only date in result2 and id in result1, the id that
            // LoadResultTask later sends to fetchDrawById.
            val dateArray = response.getJSONArray(1)
            val count = dateArray.length()
            for (i in 0 until count) {
                val obj = dateArray.getJSONObject(i)
                dateList.add(
                    LottoResult().apply {
                        result2 = obj.getString("date")
                        result1 = obj.getString("id")
                    }
                )
            }
            // drawDates is replaced only after every date entry has parsed.
            MainActivity.drawDates = dateList
        } catch (e: JSONException) {
            Log.e("log_tag", "Error parsing data $e")
            return false
        }

        // Validate fetched data to avoid using lists that returned empty.
        try {
            // An empty date list counts as failure even when the draw rows parsed.
            if (dateList.isEmpty() || MainActivity.selectedItem == null) return false
        } catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * Collects valid draw numbers to display in the list view.
     */
    private fun collectDrawEntries(): ArrayList<String> {
        val entries = arrayListOf<String>()

        // Keeps a value only if it is non-null, not "-", and contains "|"; for example "12|34" is
        // kept and "1234" is dropped.
        fun addEntry(value: String?) {
            if (value != null && value != "-" && value.contains("|")) {
                entries.add(value)
            }
        }

        // With no selected item the list is empty and the adapter shows no rows.
        val item = MainActivity.selectedItem ?: return entries
        addEntry(item.result3)
        addEntry(item.result4)
        addEntry(item.result5)
        addEntry(item.result6)
        addEntry(item.result7)
        addEntry(item.result8)
        addEntry(item.result9)
        addEntry(item.result10)
        addEntry(item.result11)
        addEntry(item.result12)
        addEntry(item.result13)
        addEntry(item.result14)
        addEntry(item.result15)
        addEntry(item.result16)
        addEntry(item.result17)
        addEntry(item.result18)
        addEntry(item.result19)
        addEntry(item.result20)
        addEntry(item.result21)
        addEntry(item.result22)
        addEntry(item.result23)
        addEntry(item.result24)
        return entries
    }

    /**
     * Populates UI elements from the loaded [MainActivity] data.
     */
    private fun bindData() {
        // Reset first so labels from an earlier bind do not pile up.
        dateLabels = arrayListOf()
        MainActivity.drawDates?.let { dates ->
            var date: Date? = null
            for (entry in dates) {
                // Reformats each "M/d/yyyy" date into weekday, day, short month and year for
                // display.
                val originalFormat = SimpleDateFormat("M/d/yyyy")
                val newFormat = SimpleDateFormat("E d MMM yyyy")
                try {
                    date = originalFormat.parse(entry.result2)
                } catch (e: ParseException) {
                }
                dateLabels?.add(newFormat.format(date))
            }
        }

        // The spinner needs an attached activity; the listener is set again and the selection
        // restored from selectedDatePosition, which LoadResultTask saved.
        activity?.let { act ->
            dateLabels?.let {
                val spinnerAdapter = SpinnerItemAdapter(act, R.layout.custom_spinner_item, it)
                dateSpinner?.adapter = spinnerAdapter
                dateSpinner?.onItemSelectedListener = this
                dateSpinner?.setSelection(MainActivity.selectedDatePosition)
            }
        }

        // List rows come from selectedItem, so they follow the most recent fetch or parse.
        val draws = collectDrawEntries()
        activity?.let { act ->
            resultAdapter = PcsoResultAdapter(act, R.layout.item_pcso_layout, draws)
            resultListView?.adapter = resultAdapter
        }
    }

    /**
     * Displays an error UI when data loading fails.
     */
    private fun showLoadError() {
        // Clears the rows, hides the spinner, and makes android.R.id.empty the list's empty view
        // so the error text shows in place of results.
        resultAdapter?.clear()
        dateSpinner?.visibility = View.INVISIBLE
        logEvent("err_load_results", "")
        val emptyView = rootView?.findViewById<TextView>(android.R.id.empty)
        emptyView?.visibility = View.VISIBLE
        emptyView?.typeface = MyApplication.appFont
        resultListView?.emptyView = emptyView
    }

    /**
     * Loads the selected date's results in the background.
     */
    private inner class LoadResultTask : AsyncTask<String, Void, String>() {

        private var progressDialog: ProgressDialog? = null

        /**
         * Returns "p" on success and "np" otherwise. The id comes from drawDates at
         * selectedDatePosition; a null list or an out-of-range index throws and is caught, leaving
         * "np".
         */
        override fun doInBackground(vararg params: String?): String {
            var result = "np"
            try {
                MainActivity.selectedItem =
                    PcsoApi.fetchDrawById(MainActivity.drawDates!![MainActivity.selectedDatePosition].result1 + "")
                result = "p"
            } catch (e: Exception) {
                // leave result as "np" on error
            }
            try {
                // Waits a fixed 500 ms before returning; if interrupted, Thread.interrupted()
                // clears the thread's interrupt flag.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            return result
        }

        override fun onPostExecute(result: String) {
            try {
                // Exceptions from binding or showing the error are swallowed so the dialog below
                // is still dismissed.
                if (result == "p") bindData() else showLoadError()
            } catch (e: Exception) {
                // ignore
            }
            try {
                if (progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        override fun onPreExecute() {
            try {
                // Showing the dialog can throw when the fragment has no activity; the catch leaves
                // progressDialog null, and the dismiss step then skips it.
                progressDialog = ProgressDialog.show(
                    activity,
                    "",
                    resources.getString(R.string.load),
                    true
                )
            } catch (e: NullPointerException) {
            } catch (e: IllegalStateException) {
            }
            // Runs before doInBackground, which reads selectedDatePosition to pick the date to fetch,
            // so the spinner position must be saved here first.
            dateSpinner?.let { MainActivity.selectedDatePosition = it.selectedItemPosition }
            // Set after saving the position, so the selection callback caused by bindData's
            // setSelection is absorbed and does not start another load.
            initialized = false
        }
    }

    /**
     * Fetches results from the backend and populates the view once loaded.
     */
    inner class FetchResultsTask : AsyncTask<String, Void, String>() {

        /**
         * Stays null when the fetch throws, which makes parseResponse return false.
         */
        private var fetchedResults: JSONArray? = null
        private var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: String?): String {
            try {
                fetchedResults = PcsoApi.fetchMergeData()
            } catch (e: Exception) {
                // error fetching data
            }
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }
            // The returned value is ignored; onPostExecute decides success from parseResponse.
            return "np"
        }

        override fun onPostExecute(result: String) {
            // parseResponse runs on the main thread and fills MainActivity's shared selectedItem
            // and drawDates, which bindData then reads.
            val loaded = parseResponse(fetchedResults)
            if (loaded) {
                try {
                    bindData()
                    // Cleared before setSelection(0) so that callback is absorbed instead of
                    // starting LoadResultTask.
                    initialized = false
                    // Shows the spinner again in case an earlier showLoadError hid it.
                    dateSpinner?.visibility = View.VISIBLE
                    dateSpinner?.setSelection(0)
                } catch (e: Exception) {
                    // Any failure while binding shows the error view, the same as a failed parse.
                    showLoadError()
                }
            } else {
                showLoadError()
            }
            try {
                if (progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        override fun onPreExecute() {
            try {
                progressDialog = ProgressDialog.show(
                    activity,
                    "",
                    resources.getString(R.string.load),
                    true
                )
            } catch (e: NullPointerException) {
            } catch (e: IllegalStateException) {
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and the inner tasks; onCreateView assigns it and onDestroyView
         * clears it.
         */
        private var dateSpinner: Spinner? = null
        /**
         * Kept in the companion object so the inner tasks and every instance share them. Each
         * onCreateView overwrites them with the newest views, and onDestroyView lets the views go.
         */
        private var initialized = false
        private var resultListView: ListView? = null
    }

    /**
     * Per instance, unlike the views; showLoadError clears it when loading fails.
     */
    private var resultAdapter: PcsoResultAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_pcso_lotto_section, container, false)

        try {
            // The banner goes into the adMobView container; a null or non-RelativeLayout container
            // throws, and the catch lets the screen work without an ad.
            val layout = rootView?.findViewById<View>(R.id.adMobView)
            val ctx = context
            if (ctx != null) {
                val adView = AdBanner(ctx, false).adView
                (layout as RelativeLayout).addView(adView)
                adView?.loadAd(AdRequest.Builder().build())
            }
        } catch (e: Exception) {
        }

        // The listener is attached before any data arrives, so the first callback after binding
        // meets initialized in whatever state the last rebind left.
        dateSpinner = rootView?.findViewById(R.id.spin_date)
        dateSpinner?.onItemSelectedListener = this
        resultListView = rootView?.findViewById(R.id.listView)

        // Reuses shared data already loaded by an earlier view; fetches when either field is
        // missing or binding that data throws.
        if (MainActivity.selectedItem == null || MainActivity.drawDates == null) {
            FetchResultsTask().execute()
        } else {
            try {
                bindData()
            } catch (e: Exception) {
                FetchResultsTask().execute()
            }
        }

        // Runs each time the view is created while a context is available.
        context?.let { AppRater.showIfDue(it) }
        return rootView
    }
}
