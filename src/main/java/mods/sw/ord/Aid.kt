/*
 * Decides at launch which screen to open by checking the Play Billing subscription state of the
 * product App.hello. onCreate builds the BillingClient stored in App, attaching a purchase-update
 * listener, and then connects. Once setup succeeds it reads the owned subscriptions: if App.hello
 * is among them as purchased, Aura opens. Otherwise the product's details are requested into
 * App.skuDetails and Max opens. Purchases finished later reach the listener, which acknowledges
 * each one and opens Aura only after the acknowledgment returns OK.
 */
package mods.sw.ord

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import mods.sw.ord.db.App

class Aid : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The client must be built before startConnection below, and stored in App so the rest of
        // the code can reach it as App.billingClient; the listener set here receives results for
        // purchase flows launched on this client.
        App.billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: List<Purchase>?
                ) {
                    // Only a successful result with a non-null list is processed; canceled or
                    // failed purchase flows fall through with no action.
                    if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK
                        && purchases != null
                    ) {
                        for (purchase in purchases) {
                            // Because pending purchases are enabled, a purchase can arrive in
                            // PENDING state; only completed purchases of App.hello get
                            // acknowledged here.
                            if (purchase.sku == App.hello
                                && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                            ){
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                // Play refunds purchases that are never acknowledged, and the
                                // screen switch waits for this call's OK response, so a failed
                                // acknowledgment leaves the user on this screen.
                                App.billingClient.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    AcknowledgePurchaseResponseListener { billingResult ->
                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                            startActivity(Intent(this@Aid, Aura::class.java))
                                            finish()
                                        }
                                    })
                            }
                        }
                    }
                }
            })
            .build()

        App.billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // If setup fails, no navigation happens and activity_main stays on screen.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    var alreadyPurchase = false
                    // queryPurchases returns synchronously from the Play Store's cached purchases,
                    // and here only for subscriptions; a null list is treated as empty.
                    val result: Purchase.PurchasesResult = App.billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    for (purchase in result.purchasesList.orEmpty()) {
                        if (purchase.sku == App.hello
                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        ){
                            alreadyPurchase = true
                        }
                    }
                    // Example: a cached App.hello subscription in PURCHASED state sets the flag,
                    // so Aura opens; an empty list, or only a PENDING entry, leads to Max.
                    if (alreadyPurchase) {
                        startActivity(Intent(this@Aid, Aura::class.java))
                        finish()
                    }
                    else{
                        // The callback stores the matching SkuDetails in App.skuDetails whenever
                        // the response arrives; the navigation lines below do not wait for it.
                        App.billingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder()
                                .setSkusList(listOf(App.hello))
                                .setType(BillingClient.SkuType.SUBS).build(),
                            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                    && skuDetailsList != null
                                ) {
                                    // If several entries match, the last one is kept; if none
                                    // match, App.skuDetails keeps whatever value it had before.
                                    for (skuDetails in skuDetailsList){
                                        if (skuDetails.sku == App.hello){
                                            App.skuDetails = skuDetails
                                        }
                                    }
                                }
                            }
                        )
                        // finish removes this screen from the back stack, so pressing Back in Max
                        // or Aura does not return here.
                        startActivity(Intent(this@Aid, Max::class.java))
                        finish()
                    }
                }
            }
        })
    }


}
