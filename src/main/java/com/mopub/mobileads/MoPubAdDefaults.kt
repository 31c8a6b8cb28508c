@file:JvmName("l_2")

package com.mopub.mobileads

import android.location.Location
import android.view.View
import com.mopub.common.MoPub
import java.util.TreeMap

/**
 * Every helper here forwards to adViewController. When it is null, getters give 0, null or false,
 * and the other helpers do nothing.
 */
@JvmName("\$default\$getAdHeight")
fun MoPubAd.getAdHeight(): Int = adViewController?.getAdHeight() ?: 0

@JvmName("\$default\$getAdUnitId")
fun MoPubAd.getAdUnitId(): String? = adViewController?.getAdUnitId()

@JvmName("\$default\$getAdWidth")
fun MoPubAd.getAdWidth(): Int = adViewController?.getAdWidth() ?: 0

@JvmName("\$default\$getKeywords")
fun MoPubAd.getKeywords(): String? = adViewController?.getKeywords()

/**
 * Without a controller, this returns a fresh empty TreeMap, so callers always get a non-null map.
 */
@JvmName("\$default\$getLocalExtras")
fun MoPubAd.getLocalExtras(): Map<String, Any?> = adViewController?.n() ?: TreeMap<String, Any?>()

@JvmName("\$default\$getLocation")
fun MoPubAd.getLocation(): Location? = adViewController?.getLocation()

/**
 * This returns null whenever MoPub.canCollectPersonalInformation() is false, whatever keywords
 * were set.
 */
@JvmName("\$default\$getUserDataKeywords")
fun MoPubAd.getUserDataKeywords(): String? = if (MoPub.canCollectPersonalInformation()) adViewController?.getUserDataKeywords() else null

@JvmName("\$default\$loadAd")
fun MoPubAd.loadAd() {
    // resolveAdSize() is evaluated only when a controller exists, and its result is handed over
    // before loadAd() runs.
    adViewController?.let {
        it.E(resolveAdSize())
        it.loadAd()
    }
}

@JvmName("\$default\$loadFailUrl")
fun MoPubAd.loadFailUrl(errorCode: MoPubErrorCode): Boolean = adViewController?.t(errorCode) ?: false

@JvmName("\$default\$pauseAutoRefresh")
fun MoPubAd.pauseAutoRefresh() {
    adViewController?.x()
}

@JvmName("\$default\$resumeAutoRefresh")
fun MoPubAd.resumeAutoRefresh() {
    adViewController?.z()
}

@JvmName("\$default\$setAdContentView")
fun MoPubAd.setAdContentView(view: View) {
    adViewController?.setAdContentView(view)
}

@JvmName("\$default\$setAdUnitId")
fun MoPubAd.setAdUnitId(adUnitId: String) {
    adViewController?.setAdUnitId(adUnitId)
}

@JvmName("\$default\$setKeywords")
fun MoPubAd.setKeywords(keywords: String?) {
    adViewController?.setKeywords(keywords)
}

@JvmName("\$default\$setLocalExtras")
fun MoPubAd.setLocalExtras(localExtras: Map<String, Any?>) {
    adViewController?.C(localExtras)
}

@JvmName("\$default\$setUserDataKeywords")
fun MoPubAd.setUserDataKeywords(userDataKeywords: String?) {
    adViewController?.setUserDataKeywords(userDataKeywords)
}
