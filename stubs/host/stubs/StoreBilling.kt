/*
 * Stand-in for the store's in-app billing service (com.android.vending.billing.IInAppBillingService,
 * bound through com.android.vending.billing.InAppBillingService.BIND in package com.android.vending),
 * with only the calls that com.anjlab.android.iab.v3:library 1.0.44 makes. It answers unpaid: no
 * purchase is owned and every purchase request is refused. It keeps the calls it received.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class StoreBilling : IInAppBillingService.Stub() {
    val calls = CopyOnWriteArrayList<String>()

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    private fun nothingOwned() = response(OK).apply {
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", arrayListOf())
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", arrayListOf())
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", arrayListOf())
    }

    /**
     * Any API version and type is reported as supported, where the store checks them.
     */
    override fun isBillingSupported(apiVersion: Int, packageName: String?, type: String?): Int = OK
    override fun isBillingSupportedExtraParams(apiVersion: Int, packageName: String?, type: String?, extraParams: Bundle?): Int = OK
    /**
     * skusBundle is ignored and DETAILS_LIST is always empty, where the store lists details for
     * the requested SKUs.
     */
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle?): Bundle =
        response(OK).apply { putStringArrayList("DETAILS_LIST", arrayListOf()) }
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?): Bundle = nothingOwned()
    override fun getPurchaseHistory(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?, extraParams: Bundle?): Bundle = nothingOwned()

    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?): Bundle {
        calls += "getBuyIntent $sku"
        // No BUY_INTENT comes back, so no purchase screen opens, where the store answers OK with a
        // PendingIntent under BUY_INTENT.
        return response(ERROR)
    }
    override fun getBuyIntentExtraParams(apiVersion: Int, packageName: String?, sku: String?, type: String?, developerPayload: String?, extraParams: Bundle?): Bundle {
        calls += "getBuyIntentExtraParams $sku"
        return response(ERROR)
    }
    override fun getBuyIntentToReplaceSkus(apiVersion: Int, packageName: String?, oldSkus: MutableList<String>?, newSku: String?, type: String?, developerPayload: String?): Bundle {
        calls += "getBuyIntentToReplaceSkus $newSku"
        return response(ERROR)
    }
    override fun consumePurchase(apiVersion: Int, packageName: String?, purchaseToken: String?): Int {
        calls += "consumePurchase $purchaseToken"
        return ITEM_NOT_OWNED
    }
    override fun stub(apiVersion: Int, packageName: String?, type: String?): Int = ERROR

    /** The host's part on a phone with a store: the service known to the package manager and bound for its intent. */
    fun install(app: Application): StoreBilling {
        val component = ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
        return this
    }

    companion object {
        const val OK = 0
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }
}
