/*
 * Runs once per launch and never stays on screen. It stores the analytics instance in
 * MyApplication, starts the ad request, opens exactly one next screen and finishes, so Back does
 * not return here. The ad is kept in the companion object so that it outlives this activity.
 */
package com.galbevel.studio.pcsolotto

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galbevel.studio.pcsolotto.error.ErrorActivity
import com.galbevel.studio.pcsolotto.network.NetworkChecker
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The launcher. Loads the interstitial that MainActivity shows once it has loaded, then opens
 * EmergencyActivity when errorMessage is set, ErrorActivity without a network, and MainActivity
 * otherwise, whose ResultsFragment fetches the results itself.
 */
class SlashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slash)
        MyApplication.analytics = FirebaseAnalytics.getInstance(this)
        loadInterstitialAd()

        // The error message is checked before the network, so it wins even on an offline device.
        val next = if (MyApplication.errorMessage != null) {
            EmergencyActivity::class.java
        } else if (!NetworkChecker(this).isConnected) {
            ErrorActivity::class.java
        } else {
            MainActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }

    private fun loadInterstitialAd() {
        // An IllegalStateException from creating or loading the ad is dropped, and the launch
        // carries on.
        try {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(MyApplication.adUnitId ?: "ca-app-pub-0000000000000000/0000000000")
            interstitialAd!!.loadAd(AdRequest.Builder().build())
        } catch (e: IllegalStateException) {
        }
    }

    companion object {
        /**
         * Replaced on every launch; it stays null until SlashActivity has run once.
         */
        var interstitialAd: InterstitialAd? = null
    }
}
