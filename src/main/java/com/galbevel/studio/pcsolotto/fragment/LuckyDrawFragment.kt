/*
 * Runs a random number draw for one of nine games picked from a spinner, filling up to six
 * TextViews with values in that game's range. onCreateView inflates the layout, adds a banner ad,
 * fills the spinner and binds the views. onItemSelected stores the spinner index in
 * selectedPosition, which both onItemSelected and DrawTask use to decide which slots are shown and
 * filled. Start posts DrawTask on the shared handler, and it reposts itself every 100 ms. Stop and
 * onDestroyView remove it, and the running flag keeps a second task from being started alongside
 * the first.
 */
package com.galbevel.studio.pcsolotto.fragment

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.galbevel.studio.pcsolotto.ads.AdBanner
import com.galbevel.studio.pcsolotto.customview.SpinnerItemAdapter
import com.galbevel.studio.pcsolotto.firebase.logEvent
import com.galbevel.studio.pcsolotto.rate.AppRater
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics

class LuckyDrawFragment : Fragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    private var randomText1: TextView? = null
    private var randomText2: TextView? = null
    private var randomText3: TextView? = null
    private var randomText4: TextView? = null
    private var randomText5: TextView? = null
    private var randomText6: TextView? = null
    private var randLabel2: TextView? = null

    private var startButton: Button? = null
    private var stopButton: Button? = null

    private var randomButtonLayout: LinearLayout? = null

    /**
     * Reset to 0 on each Start and increased by 100 on every DrawTask tick.
     */
    private var elapsedMillis: Long = 0
    private var drawTask: DrawTask? = null
    /**
     * Guards Start so only one DrawTask is ever queued. A second one would double the refresh
     * rate, and removeCallbacks(drawTask) would remove only the newest task.
     */
    private var running: Boolean = false
    /**
     * Spinner index from 0 to 8, in the same order as items. DrawTask reads it on every tick, so
     * changing the game during a run switches the number range at once.
     */
    var selectedPosition: Int = 0
        private set
    /**
     * Replaced with a new Handler on every Start. The no-argument constructor binds it to the
     * Looper of the thread that calls onClick, so DrawTask can update the views directly.
     */
    var handler = Handler()
        private set

    private val items = java.util.ArrayList<String>()
    private var cache: HashMap<*, *>? = null

    inner class DrawTask : Runnable {
        override fun run() {
            val x1 = generateNumber(selectedPosition)
            val x2 = generateNumber(selectedPosition)
            val x3 = generateNumber(selectedPosition)
            val x4 = generateNumber(selectedPosition)
            val x5 = generateNumber(selectedPosition)
            val x6 = generateNumber(selectedPosition)

            // All six numbers are generated on every tick, but only the slots that onItemSelected
            // left visible get them. Game 6 uses slots 1, 2, 4 and 5, game 7 uses 1 to 3, game 8
            // uses 1 and 2, and every other index fills all six.
            if (selectedPosition == 6) {
                randomText1?.text = x1
                randomText2?.text = x2
                randomText4?.text = x4
                randomText5?.text = x5
            } else if (selectedPosition == 7) {
                randomText1?.text = x1
                randomText2?.text = x2
                randomText3?.text = x3
            } else if (selectedPosition == 8) {
                randomText1?.text = x1
                randomText2?.text = x2
            } else {
                randomText1?.text = x1
                randomText2?.text = x2
                randomText3?.text = x3
                randomText4?.text = x4
                randomText5?.text = x5
                randomText6?.text = x6
            }
            // Reposts itself every 100 ms until Stop or onDestroyView removes it, so elapsedMillis
            // counts ticks times 100.
            handler.postDelayed(this, 100)
            elapsedMillis += 100
        }
    }

    /**
     * Setting the height to 0 collapses the layout while keeping it in the hierarchy.
     * requestLayout is needed because changing the params in place does not trigger a new layout
     * pass.
     */
    private fun hideLayout(layout: LinearLayout?){
        val params = layout?.layoutParams
        params?.height = 0
        layout?.requestLayout()
    }

    /**
     * A width of 0 and no padding make the slot take no space. showDash reverses both changes.
     */
    private fun clearText(textView: TextView?){
        val params = textView?.layoutParams
        params?.width = 0
        textView?.text = ""
        textView?.setPadding(0,0,0,0)
        textView?.requestLayout()
    }

    private fun showLayout(layout: LinearLayout?){
        val params = layout?.layoutParams
        params?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        layout?.requestLayout()
    }

    /**
     * Restores the width and padding that clearText removed, so the slot becomes visible again.
     */
    private fun showDash(textView: TextView?){
        val params = textView?.layoutParams
        params?.width = resources.getDimension(R.dimen.lucky_size).toInt()
        textView?.text = "-"
        textView?.setPadding(2,2,2,2)
        textView?.requestLayout()
    }

    /**
     * Logs a screen view each time the fragment resumes, not only when it is first created.
     */
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LuckyScreen")
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        MyApplication.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    // Random number within the range of the selected game
    fun generateNumber(position: Int): String {
        // Math.random() returns a value in [0,1), so scaling by n and truncating gives 0 to n-1,
        // and adding 1 gives 1 to n. For example, 0.9999*58 = 57.99, which truncates to 57 and
        // becomes 58. Indices 5 to 7 return 0 to 9 with no offset, and an unknown index returns 0.
        // Each call is independent, so slots can repeat a value.
        return "" + (if (position == 0){
            (Math.random()*58).toInt()+1
        } else if (position == 1) {
            (Math.random()*55).toInt()+1
        } else if (position == 2) {
            (Math.random()*49).toInt()+1
        } else if (position == 3) {
            (Math.random()*45).toInt()+1
        } else if (position == 4) {
            (Math.random()*42).toInt()+1
        } else if (position == 5) {
            (Math.random()*10).toInt()
        } else if (position == 6) {
            (Math.random()*10).toInt()
        } else if (position == 7) {
            (Math.random()*10).toInt()
        } else if (position == 8) {
            (Math.random()*31).toInt()+1
        } else {
            0
        }).toString()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Stores the new task in drawTask so Stop and onDestroyView can remove that exact
            // Runnable.
            R.id.btn_start -> if(!running) {
                elapsedMillis = 0
                handler = Handler()
                val task = DrawTask()
                drawTask = task
                handler.post(task)
                logEvent("luckydraw_click_start", "")
                running = true
            }
            R.id.btn_stop -> {
                if (running) {
                    // Removes the pending repost, and the last numbers drawn stay on screen as the
                    // result.
                    handler.removeCallbacks(drawTask)
                    logEvent("luckydraw_click_stop", "")
                    running = false
                }
            }
        }
    }

    /**
     * Resets every slot to "-" and then resizes the slots for the chosen game. A running draw is
     * not stopped, so it carries on with the new range and slots.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedPosition = position
        randomText1?.text = "-"
        randomText2?.text = "-"
        randomText3?.text = "-"
        randomText4?.text = "-"
        randomText5?.text = "-"
        randomText6?.text = "-"
        // The slots kept for each index match the ones DrawTask fills. For index 6, slots 3 and 6
        // are cleared while 4 and 5 are shown. Indices 7 and 8 also collapse randomButtonLayout.
        when (position) {
            0, 1, 2, 3, 4, 5 -> {
                showDash(randomText4)
                showDash(randomText5)
                showDash(randomText3)
                showDash(randomText6)
                showLayout(randomButtonLayout)
            }
            6 -> {
                showDash(randomText4)
                showDash(randomText5)
                clearText(randomText3)
                clearText(randomText6)
                showLayout(randomButtonLayout)

            }
            7 -> {
                showDash(randomText3)
                clearText(randomText4)
                clearText(randomText5)
                clearText(randomText6)
                hideLayout(randomButtonLayout)
            }
            8 -> {
                clearText(randomText3)
                clearText(randomText4)
                clearText(randomText5)
                clearText(randomText6)
                hideLayout(randomButtonLayout)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lucky_lotto, container, false)
        // Any failure while adding or loading the ad is logged, and the rest of the view is still
        // built.
        try {
            val adContainer = view.findViewById<RelativeLayout>(R.id.adMobView)
            val adView = AdBanner(context!!, false).adView
            adContainer.addView(adView)

            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        } catch (e:Exception) {
            Log.e("Ads","Ads error : ${e.message}")
        }

        // Cleared first so a recreated view does not add the entries twice. Each entry's position
        // is the index that generateNumber, DrawTask and onItemSelected switch on, so reordering
        // these lines changes which game gets which number range.
        items.clear()
        items.add("UltraLotto 6/58")
        items.add("GrandLotto 6/55")
        items.add("SuperLotto 6/49")
        items.add("MegaLotto 6/45")
        items.add("Lotto 6/42")
        items.add("6D")
        items.add("4D")
        items.add("Swertres")
        items.add("EZ")
        gameSpinner = view.findViewById<Spinner>(R.id.spin_date)
        gameSpinner?.onItemSelectedListener = this
        try {
            val adapter = SpinnerItemAdapter(activity!!, R.layout.custom_spinner_item, items)
            gameSpinner?.adapter = adapter
        } catch (e: KotlinNullPointerException) {
        }
        gameSpinner?.onItemSelectedListener = this
        randomText1 = view.findViewById<TextView>(R.id.txt_rand_sw1)
        randomText2 = view.findViewById<TextView>(R.id.txt_rand_sw2)
        randomText3 = view.findViewById<TextView>(R.id.txt_rand_sw3)
        randomText4 = view.findViewById<TextView>(R.id.txt_rand_sw4)
        randomText5 = view.findViewById<TextView>(R.id.txt_rand_sw5)
        randomText6 = view.findViewById<TextView>(R.id.txt_rand_sw6)
        randomButtonLayout = view.findViewById<LinearLayout>(R.id.layoutRandomButtom)
        randLabel2 = view.findViewById<TextView>(R.id.label_rand2)

        randomText1?.typeface = MyApplication.appFont
        randomText2?.typeface = MyApplication.appFont
        randomText3?.typeface = MyApplication.appFont
        randomText4?.typeface = MyApplication.appFont
        randomText5?.typeface = MyApplication.appFont
        randomText6?.typeface = MyApplication.appFont
        randLabel2?.typeface = MyApplication.appFont

        startButton = view.findViewById<Button>(R.id.btn_start)
        startButton?.setOnClickListener(this)
        stopButton = view.findViewById<Button>(R.id.btn_stop)
        stopButton?.setOnClickListener(this)

        try {
            AppRater.showIfDue(context!!)
        } catch (e: KotlinNullPointerException) {

        }
        return view
    }

    fun clearCache() {
        cache?.clear()
    }

    /**
     * Removes the pending DrawTask so it stops writing to views of a destroyed layout. It also
     * resets running so Start works again on the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
        handler.removeCallbacks(drawTask)
        running = false
        gameSpinner = null
    }


    companion object {

        /**
         * Held in the companion object, so it is shared by every instance of the fragment.
         * onDestroyView sets it to null so it stops pointing at a destroyed view.
         */
        private var gameSpinner: Spinner? = null
    }

}
