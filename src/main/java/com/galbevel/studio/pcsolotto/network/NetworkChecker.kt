/*
 * Reports whether any network that ConnectivityManager lists in allNetworkInfo is in the CONNECTED
 * state. It returns true at the first match and false when none matches or the list is null.
 */
package com.galbevel.studio.pcsolotto.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkChecker(private val context: Context) {

    val isConnected: Boolean
        get() {
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connManager != null) {
                val info = connManager.allNetworkInfo
                if (info != null)
                    for (i in info.indices)
                        if (info[i].state == NetworkInfo.State.CONNECTED) {
                            return true
                        }
            }
            return false
        }
}
