/*
 * Shows the subscription screen and, when its button is clicked, starts the purchase of the
 * product whose details App holds.
 */
package mods.sw.ord

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingFlowParams

import mods.sw.ord.db.App

/**
 * Offers the subscription. The purchase's result reaches the PurchasesUpdatedListener that Aid
 * registered on App.billingClient.
 */
class Max : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_max)

        findViewById<Button>(R.id.buttonSubscribe).setOnClickListener {
            // Both App fields are lateinit, so unless they were set before the click, reading them
            // throws.
            App.billingClient.launchBillingFlow(
                this,
                BillingFlowParams.newBuilder().setSkuDetails(App.skuDetails).build()
            )
        }
    }
}
