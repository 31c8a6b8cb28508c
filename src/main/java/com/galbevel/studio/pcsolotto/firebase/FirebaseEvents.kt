/*
 * Logs an analytics event carrying value under the "value" key through MainActivity.analytics; a
 * null instance or null name is silently swallowed.
 */
package com.galbevel.studio.pcsolotto.firebase

import android.os.Bundle
import com.galbevel.studio.pcsolotto.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics

fun logEvent(name: String?, value: String?) {
    try {
        val params = Bundle()
        params.putString("value", value)
        val analytics: FirebaseAnalytics? = MainActivity.analytics
        if (analytics != null)
            analytics.logEvent(name!!, params)
        else
            throw NullPointerException()
    }
    catch (e: NullPointerException) {}
}
