/*
 * Shows three donation buttons that buy in-app products through the anjlab BillingProcessor.
 * onCreateView creates the processor only when the billing service is available. Its handler sets
 * billingReady once initialization completes, and clicks before that return at once. Purchase
 * results come back through onActivityResult, which lets the processor handle them first, and
 * onDestroy releases the processor. A completed purchase shows a thank-you toast.
 */
package com.galbevel.studio.pcsolotto.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.galbevel.studio.pcsolotto.MyApplication
import com.galbevel.studio.pcsolotto.R

class DonateFragment : androidx.fragment.app.Fragment(), View.OnClickListener {

    /**
     * Stays null when the billing service is unavailable; onActivityResult and onDestroy both
     * check for null before using it.
     */
    private var billingProcessor: BillingProcessor? = null
    /**
     * This flag is set to true only inside the handler's onBillingInitialized callback. Until then, and always when
     * billing is unavailable, donate clicks do nothing.
     */
    private var billingReady = false
    private var donateButton1: Button? = null
    private var donateButton2: Button? = null
    private var donateButton3: Button? = null
    private var titleLabel: TextView? = null
    private var detailLabel: TextView? = null

    /**
     * Product ids bought by the donate1, donate2 and donate3 buttons, in that order.
     */
    private val productId1 = "pcso_1"
    private val productId2 = "pcso_2"
    private val productId3 = "pcso_3"

    private val licenseKey =
            "YOUR_LICENSE_KEY"
    private val merchantId = "YOUR_MERCHANT_ID"
    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString("screen_name", "DonateScreen")
        bundle.putString("screen_class", "MainActivity")
        MyApplication.analytics?.logEvent("screen_view", bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handleActivityResult returns true when the result belongs to a billing request, and only
        // other results are passed to super.
        if (billingProcessor != null && !billingProcessor!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onClick(v: View) {
        if (!billingReady) {
            return
        }

        // Each button id selects one product id. purchase starts the Play purchase flow for it,
        // and consumePurchase is called for the same id right after.
        when (v.id) {
            R.id.donate1 -> if (billingReady) {
                billingProcessor?.purchase(activity, productId1)
                billingProcessor?.consumePurchase(productId1)
            } else {
                showToast("Can not Donate")
            }
            R.id.donate2 -> if (billingReady) {
                billingProcessor?.purchase(activity, productId2)
                billingProcessor?.consumePurchase(productId2)
            } else {
                showToast("Can not Donate")
            }
            R.id.donate3 -> if (billingReady) {
                billingProcessor?.purchase(activity, productId3)
                billingProcessor?.consumePurchase(productId3)
            } else {
                showToast("Can not Donate")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_donate, container, false)
        donateButton1 = view.findViewById(R.id.donate1)
        donateButton2 = view.findViewById(R.id.donate2)
        donateButton3 = view.findViewById(R.id.donate3)
        titleLabel = view.findViewById<TextView>(R.id.title_label)
        detailLabel = view.findViewById<TextView>(R.id.detail_label)

        titleLabel?.typeface = MyApplication.appFont
        detailLabel?.typeface = MyApplication.appFont

        donateButton1?.typeface = MyApplication.appFont
        donateButton2?.typeface = MyApplication.appFont
        donateButton3?.typeface = MyApplication.appFont
        donateButton1?.setOnClickListener(this)
        donateButton2?.setOnClickListener(this)
        donateButton3?.setOnClickListener(this)

        // When the service is unavailable, the processor stays null and billingReady stays false,
        // so all three buttons do nothing.
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
        } else {
            // onCreateView can run again for the same fragment instance, so any earlier processor
            // is released before a new one replaces it.
            billingProcessor?.release()
            billingProcessor = BillingProcessor(context, licenseKey, merchantId, object : BillingProcessor.IBillingHandler {
                override fun onPurchaseHistoryRestored() {

                }

                // Billing errors are ignored and leave billingReady as it is.
                override fun onBillingError(errorCode: Int, error: Throwable?) {

                }

                override fun onBillingInitialized() {
                    billingReady = true
                }

                // Shown for every completed purchase, whichever of the three buttons started it.
                override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                    showToast(getString(R.string.thank_donate))
                }

            })
        }

        return view
    }
    /**
     * Releases the processor's connection to the billing service before super.onDestroy runs.
     */
    override fun onDestroy() {
        if (billingProcessor != null) {
            billingProcessor!!.release()
        }

        super.onDestroy()
    }
}
