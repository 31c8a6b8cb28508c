/*
 * Shows how often each lotto number appears across the draws fetched for the lotto type picked in
 * a spinner. A spinner selection, or a view created while no frequencies are stored, starts a
 * FetchDrawsTask. The task shows a progress dialog and fetches draws through PcsoApi in the
 * background. Back on the main thread it parses each draw's numbers, counts them, sorts them by
 * count and binds them to the grid through a GridAdapter. The spinner, the first-selection flag
 * and the frequency list live in the companion object, so every instance shares them and they
 * outlive any single view.
 */
package com.galbevel.studio.pcsolotto.fragment

import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.ads.AdBanner
import com.galbevel.studio.pcsolotto.api.PcsoApi
import com.galbevel.studio.pcsolotto.customview.GridAdapter
import com.galbevel.studio.pcsolotto.customview.SpinnerItemAdapter
import com.galbevel.studio.pcsolotto.model.LottoDraw
import com.galbevel.studio.pcsolotto.rate.AppRater
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap

class FrequencyFragment : Fragment(), AdapterView.OnItemSelectedListener {

    private var gridView: GridView? = null
    private var adapter: GridAdapter? = null

    private var cache: HashMap<*, *>? = null

    /**
     * Logs a screen-view event on each resume; when MyApplication.analytics is null, nothing is
     * logged.
     */
    override fun onResume() {
        super.onResume()
        val data = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "FrequencyScreen")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        }
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, data)
    }

    fun setAdapter(gridAdapter: GridAdapter?) {
        adapter = gridAdapter
    }

    fun getAdapter(): GridAdapter? {
        return adapter
    }

    /**
     * The spinner position becomes the type string, so position 2 fetches type "2". spinnerReady
     * lives in the companion and is never reset here, so only the first selection in the process
     * is skipped.
     */
    override fun onItemSelected(parentView: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // The first selection comes from the spinner being set up, not from the user
        if (spinnerReady) {
            FetchDrawsTask("$position").execute()
        } else {
            spinnerReady = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_frequency_lotto, container, false)

        // A failure while building or loading the banner is only logged, and the rest of the view
        // is still built.
        try {
            val adContainer: RelativeLayout = view.findViewById<RelativeLayout>(R.id.adMobView)
            val adView: AdView = AdBanner(context!!, false).adView
            adContainer.addView(adView)
            val request = AdRequest.Builder().build()
            adView.loadAd(request)
        } catch (e: Exception) {
            Log.e("Ads", "Ads error : " + e.message)
        }

        val labelDetail: TextView = view.findViewById<TextView>(R.id.label_detail)
        labelDetail.typeface = MyApplication.appFont

        typeSpinner = view.findViewById<Spinner>(R.id.spin_type)
        typeSpinner?.onItemSelectedListener = this
        val lottoTypeArray = resources.getStringArray(R.array.lotto_type)
        val lottoType = ArrayList<String>()
        for (x in lottoTypeArray) {
            lottoType.add(x)
        }

        // Items come from R.array.lotto_type in array order, so a selected position indexes that
        // array.
        val customAdapter = SpinnerItemAdapter(activity!!, R.layout.custom_spinner_item, lottoType)
        typeSpinner?.adapter = customAdapter
        typeSpinner?.onItemSelectedListener = this

        gridView = view.findViewById<GridView>(R.id.gridView)

        // The fetch runs only when the shared list is null. An empty list left by a running task's
        // onPreExecute also counts as present, so no second fetch starts.
        if (frequencies == null) {
            FetchDrawsTask("0").execute()
        }

        try {
            // The rating prompt is shown only when the fragment has a context.
            context?.let { AppRater.showIfDue(it) }
        } catch (e: KotlinNullPointerException) {
        }

        return view
    }

    /**
     * Takes the text between the first and second "|" of each draw and splits it on "-". For
     * "X|05-12-33|Y" the loop adds "05" and "12". For the last number, indexOf returns -1 and
     * substring throws, so the catch adds the tail "33". end then becomes -1 and the loop stops. A
     * null list gives an empty result.
     */
    private fun parseDrawNumbers(list: ArrayList<LottoDraw>?): ArrayList<String> {
        val numbers = ArrayList<String>()
        if (list == null)
            return numbers
        for (draw in list) {
            val rawDraw = draw.draw
            val index1 = rawDraw.indexOf("|", 0, false)
            val substrMerge = rawDraw.substring(index1 + 1)
            val index2 = substrMerge.indexOf("|", 0, false)
            val lotteryNumbers = substrMerge.substring(0, index2)
            var start = 0
            var end = 0

            while (end != -1) {
                try {
                    val index3 = lotteryNumbers.indexOf("-", start + 1, false)
                    val number = lotteryNumbers.substring(start, index3)
                    numbers.add(number)
                } catch (e: IndexOutOfBoundsException) {
                    // Last number has no trailing separator
                    val number = lotteryNumbers.substring(start)
                    numbers.add(number)
                }

                start = lotteryNumbers.indexOf("-", start, false) + 1
                end = lotteryNumbers.indexOf("-", end + 1, false)
            }
        }

        return numbers
    }

    /**
     * rawList holds the distinct tokens in the same order as frequencies, so indexOf on rawList
     * finds the matching count. For "05","12","05" the result is
     * [{value=5,num=2},{value=12,num=1}], in order of first appearance. Tokens are matched as
     * strings, so "5" and "05" are counted apart. Any non-numeric token makes the whole result
     * null.
     */
    private fun countNumbers(numbers: ArrayList<String>): ArrayList<HashMap<String, Int>>? {
        val frequencies = ArrayList<HashMap<String, Int>>()
        val rawList = ArrayList<String>()
        try {
            for (i in numbers.indices) {
                val index = rawList.indexOf(numbers[i])
                if (index == -1) {
                    rawList.add(numbers[i])
                    val frequency = HashMap<String, Int>().apply {
                        this["value"] = numbers[i].toInt()
                        this["num"] = 1
                    }
                    frequencies.add(frequency)
                } else {
                    val frequency = HashMap<String, Int>().apply {
                        this["value"] = numbers[i].toInt()
                        this["num"] = frequencies[index]["num"]!! + 1
                    }
                    frequencies[index] = frequency
                }

            }
        } catch (e: NumberFormatException) {
            return null
        }

        return frequencies
    }

    /**
     * Empties the cache map when it exists; onDestroyView calls this.
     */
    fun clearCache() {
        cache?.clear()
    }

    override fun onNothingSelected(parentView: AdapterView<*>?) {}

    /**
     * Drops the shared spinner reference so the companion no longer holds a view from the
     * destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
        typeSpinner = null
    }

    /**
     * An inner class, so it reaches the fragment's activity, gridView and adapter directly. It
     * always runs onPreExecute, then doInBackground, then onPostExecute.
     */
    inner class FetchDrawsTask constructor(private val type: String) : AsyncTask<String, Void, String>() {
        private var draws: ArrayList<LottoDraw>? = null
        private var progressDialog: ProgressDialog? = null

        /**
         * A failed fetch gives no frequencies, so the grid is cleared and nothing is kept for the
         * next view, which fetches again.
         */
        override fun doInBackground(vararg params: String?): String {
            // The result is "p" only when fetchDrawsByType returns without throwing; otherwise it
            // stays "np" and draws stays null.
            var result = "np"
            try {
                draws = PcsoApi.fetchDrawsByType(type)
                result = "p"
            } catch (e: Exception) {
            }

            try {
                // Holds the result back for at least half a second. An interruption is swallowed
                // and the interrupt status is cleared.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return result
        }

        override fun onPostExecute(result: String) {

            // Parsing runs even after a failed fetch; the null draws then give an empty list.
            val numbers = parseNumbers(this@FrequencyFragment, draws)
            val frequencies = if (result == "p") countFrequencies(this@FrequencyFragment, numbers) else null

            // storedFrequencies is this same list. It is null when the fetch failed or countNumbers
            // met a non-numeric token, the cases that clear the adapter.
            setFrequencies(frequencies)

            val storedFrequencies = getFrequencies()
            if (storedFrequencies != null) {

                val comparator = FrequencyComparator()
                // Sorting ascending by count and then reversing puts the most frequent number
                // first. Counts 1,3,2 sort to 1,2,3 and then become 3,2,1. Ties also come out in
                // reversed order.
                Collections.sort(storedFrequencies, comparator)
                Collections.reverse(storedFrequencies)

                if (frequencies != null) {
                    try {
                        // Each successful fetch builds a new adapter. If the fragment is detached,
                        // activity!! throws, the exception is swallowed and the grid keeps its old
                        // contents.
                        setAdapter(GridAdapter(
                            activity!!,
                            storedFrequencies
                        ))
                        if (gridView != null) {
                            gridView?.setAdapter(getAdapter())
                        }
                    } catch (e: NullPointerException) {
                    }
                }
            } else {
                if (adapter != null) {
                    adapter?.clear()
                    adapter?.notifyDataSetChanged()
                }
            }

            // If the dialog was never shown, progressDialog!! throws and the catch absorbs it. The
            // finally block always drops the reference.
            try {
                if (progressDialog!!.isShowing) {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                }
            } catch (e: Exception) {

            } finally {
                progressDialog = null
            }
        }

        override fun onPreExecute() {
            // Marks a fetch as under way by storing an empty, non-null list before the background
            // work begins.
            setFrequencies(ArrayList())
            try {
                // Without an activity, or in an illegal state, no dialog is shown and the fetch
                // still goes ahead.
                progressDialog = ProgressDialog.show(
                    activity, "", resources
                        .getString(R.string.load), true
                )
            } catch (e: NullPointerException) {
                // Intentionally left blank. Progress dialog will not be shown
            } catch (e: IllegalStateException) {
            }
        }
    }

    /**
     * Orders maps by ascending "num", found by subtracting the counts. Every map from countNumbers
     * has "num", so the !! lookups succeed on those lists.
     */
    class FrequencyComparator : Comparator<HashMap<String, Int>> {

        override fun compare(map1: HashMap<String, Int>?, map2: HashMap<String, Int>?): Int {
            return map1!!["num"]!! - map2!!["num"]!!
        }
    }

    /**
     * Companion state is per process, not per fragment, so a recreated fragment sees the previous
     * instance's frequencies and spinnerReady flag.
     */
    companion object {
        private var typeSpinner: Spinner? = null
        private var spinnerReady = false
        private var frequencies: ArrayList<HashMap<String, Int>>? = null

        /**
         * Static entry points that forward to the instance methods of the given fragment, used by
         * FetchDrawsTask.onPostExecute.
         */
        fun parseNumbers(frequencyFragment: FrequencyFragment, list: ArrayList<LottoDraw>?): ArrayList<String> {
            return frequencyFragment.parseDrawNumbers(list)
        }

        fun countFrequencies(frequencyFragment: FrequencyFragment, list: ArrayList<String>): ArrayList<HashMap<String, Int>>? {
            return frequencyFragment.countNumbers(list)
        }

        fun getGridView(frequencyFragment: FrequencyFragment): GridView? {
            return frequencyFragment.gridView
        }

        fun getFrequencies(): ArrayList<HashMap<String, Int>>? {
            return frequencies
        }

        fun setFrequencies(list: ArrayList<HashMap<String, Int>>?) {
            frequencies = list
        }
    }
}
