/*
 * Supplies default bodies for MoPubAd members, each forwarding to whatever getAdViewController()
 * returns and falling back when it is null. Sizes fall back to 0, strings and location to null,
 * local extras to a new empty TreeMap and loadFailUrl to false, while the setters and the refresh
 * and load calls do nothing. The file-level JvmName makes these static methods of a
 * MoPubAdDefaults class for Java callers, and each function's JvmName gives it a name prefixed
 * with $default$.
 */
@file:JvmName("MoPubAdDefaults")

package com.mopub.mobileads

import android.location.Location
import android.view.View
import com.mopub.common.MoPub
import java.util.TreeMap

@JvmName("\$default\$getAdHeight")
fun MoPubAd.getAdHeight(): Int = getAdViewController()?.getAdHeight() ?: 0

@JvmName("\$default\$getAdUnitId")
fun MoPubAd.getAdUnitId(): String? = getAdViewController()?.getAdUnitId()

@JvmName("\$default\$getAdWidth")
fun MoPubAd.getAdWidth(): Int = getAdViewController()?.getAdWidth() ?: 0

@JvmName("\$default\$getKeywords")
fun MoPubAd.getKeywords(): String? = getAdViewController()?.getKeywords()

/**
 * A fresh empty map is built on every call that finds no controller, so callers never share it.
 */
@JvmName("\$default\$getLocalExtras")
fun MoPubAd.getLocalExtras(): Map<String, Any?> = getAdViewController()?.getLocalExtras() ?: TreeMap<String, Any?>()

@JvmName("\$default\$getLocation")
fun MoPubAd.getLocation(): Location? = getAdViewController()?.getLocation()

/**
 * Returns null whenever MoPub.canCollectPersonalInformation() is false, even if the controller
 * holds keywords; the setter below applies no such check.
 */
@JvmName("\$default\$getUserDataKeywords")
fun MoPubAd.getUserDataKeywords(): String? = if (MoPub.canCollectPersonalInformation()) getAdViewController()?.getUserDataKeywords() else null

@JvmName("\$default\$loadAd")
fun MoPubAd.loadAd() {
    // The requested size is set from resolveAdSize() before loading so the request uses it; with
    // no controller nothing is loaded and no error is reported.
    getAdViewController()?.let {
        it.setRequestedAdSize(resolveAdSize())
        it.loadAd()
    }
}

@JvmName("\$default\$loadFailUrl")
fun MoPubAd.loadFailUrl(errorCode: MoPubErrorCode): Boolean = getAdViewController()?.loadFailUrl(errorCode) ?: false

@JvmName("\$default\$pauseAutoRefresh")
fun MoPubAd.pauseAutoRefresh() {
    getAdViewController()?.pauseRefresh()
}

@JvmName("\$default\$resumeAutoRefresh")
fun MoPubAd.resumeAutoRefresh() {
    getAdViewController()?.resumeRefresh()
}

@JvmName("\$default\$setAdContentView")
fun MoPubAd.setAdContentView(view: View) {
    getAdViewController()?.setAdContentView(view)
}

@JvmName("\$default\$setAdUnitId")
fun MoPubAd.setAdUnitId(adUnitId: String) {
    getAdViewController()?.setAdUnitId(adUnitId)
}

@JvmName("\$default\$setKeywords")
fun MoPubAd.setKeywords(keywords: String?) {
    getAdViewController()?.setKeywords(keywords)
}

@JvmName("\$default\$setLocalExtras")
fun MoPubAd.setLocalExtras(localExtras: Map<String, Any?>) {
    getAdViewController()?.setLocalExtras(localExtras)
}

@JvmName("\$default\$setUserDataKeywords")
fun MoPubAd.setUserDataKeywords(userDataKeywords: String?) {
    getAdViewController()?.setUserDataKeywords(userDataKeywords)
}
