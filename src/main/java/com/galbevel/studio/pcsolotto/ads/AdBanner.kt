/*
 * Builds one configured banner AdView. The init block stores the context, creates the view, and
 * asks the adSize and adUnitId getters for its size and unit ID. When the layout is not
 * portrait-only, it also gives the view full-width frame layout params, and it always attaches
 * AdBannerListener. The adSize getter dereferences the stored context, so init has to assign
 * context before it reads adSize.
 */
package com.galbevel.studio.pcsolotto.ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdBanner(context: Context, isOnlineRegistered: Boolean) {

    val adView: AdView
    private var context: Context? = null

    // ADS SIZE
    val adSize: AdSize
        get() {
            // SMART_BANNER is the starting value. It is what portrait-only builds get, and it is
            // also kept if reading the portrait_only flag throws, because the outer catch swallows
            // the error and returns it.
            var adSize = AdSize.SMART_BANNER
            try {
                if (context!!.resources.getBoolean(R.bool.portrait_only))
                    return adSize
                val sizeID: String?
                try {
                    sizeID = context!!.resources.getString(R.string.ads_size)
                    // Only the exact string "2" selects AdSize.LEADERBOARD. Any other value, or a
                    // missing string, gives AdSize.FULL_BANNER.
                    if (sizeID == "2")
                        adSize = AdSize.LEADERBOARD
                    else
                        adSize = AdSize.FULL_BANNER
                } catch (e: Exception) {
                    adSize = AdSize.FULL_BANNER
                }

            } catch (e: Exception) {
            }

            return adSize
        }

    // ADS ID
    val adUnitId: String
        get() {
            // A null ad unit id is turned into an exception, so a null value and a failed lookup
            // both fall back to the fixed ID below.
            return try {
                MyApplication.adUnitId ?: throw NullPointerException("Constant class is missing")
            } catch (e: Exception) {
                "ca-app-pub-0000000000000000/0000000000"
            }

        }

    /**
     * The context assignment must come first, because the adSize getter reads it with a non-null
     * assertion and would throw on a null context.
     */
    init {
        this.context = context
        adView = AdView(context)
        // ADS SIZE
        adView.setAdSize(adSize)
        // The getter never returns null: a missing ID and a failed lookup both yield the fixed
        // fallback ID.
        adView.setAdUnitId(adUnitId)

        // ADS POSITION
        if (!context.resources.getBoolean(R.bool.portrait_only)) {
            // Layout params are only set when portrait_only is false: full width and wrap-content
            // height inside a FrameLayout.
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.TOP
            params.gravity = Gravity.CENTER_HORIZONTAL
            adView.setLayoutParams(params)
        }
        adView.setAdListener(AdBannerListener())
    }

    /**
     * Each override only calls the superclass, so load, open, close and failure events add no
     * behaviour of their own.
     */
    internal class AdBannerListener : AdListener() {
        override fun onAdFailedToLoad(i: Int) {
            super.onAdFailedToLoad(i)
        }

        override fun onAdClosed() {
            super.onAdClosed()
        }

        override fun onAdLeftApplication() {
            super.onAdLeftApplication()
        }

        override fun onAdOpened() {
            super.onAdOpened()
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
        }
    }
}
