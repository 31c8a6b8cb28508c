/*
 * Holds app-wide settings in companion fields, all of which start null. EmergencyActivity reads
 * the error message, website host, font and analytics, and MainActivity reads the font; the
 * Application subclass itself adds no behavior.
 */
package com.galbevel.studio.pcsolotto

import android.app.Application
import android.graphics.Typeface
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class MyApplication : Application() {

    companion object {
        var analytics: FirebaseAnalytics? = null
        var remoteConfig: FirebaseRemoteConfig? = null
        var adUnitId: String? = null
        var subtitleText: String? = null
        var apiBase: String? = null
        var registrationBase: String? = null
        var contactInfo: String? = null
        var websiteHost: String? = null
        var errorMessage: String? = null
        var appFont: Typeface? = null
    }
}
