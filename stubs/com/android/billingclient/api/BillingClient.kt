// Stand-in for Google Play Billing (Play Billing Library 3's API), which is a service not rebuilt
// here. Only the members that the app calls. The store account's purchases are kept in the
// device's preferences; there are none unless a test calls BillingClient.givePurchase, so the app
// is unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener) {
  private val purchases = store(context)

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ITEM_NOT_OWNED = 8
  }

  object SkuType {
    const val SUBS = "subs"
  }

  class Builder(private val context: Context) {
    private lateinit var listener: PurchasesUpdatedListener
    fun enablePendingPurchases() = this
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun build() = BillingClient(context, listener)
  }

  /**
   * Reports OK at once, on the calling thread; the real client connects to Play asynchronously.
   */
  fun startConnection(listener: BillingClientStateListener) =
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))

  /**
   * Ignores skuType, unlike the real client, which returns only purchases of that type.
   */
  fun queryPurchases(skuType: String) =
    Purchase.PurchasesResult(purchases.all.map { Purchase(it.key, it.value as String) })

  /**
   * Answers at once with details for each requested id; the real client asks Play and skips
   * unknown ids.
   */
  fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
    listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skusList.map { SkuDetails(it) })

  /** Completes the purchase when the account holds it; otherwise the user cancels. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val sku = params.skuDetails.sku
    val token = purchases.getString(sku, null)
    val result = BillingResult(if (token != null) BillingResponseCode.OK else BillingResponseCode.USER_CANCELED)
    // Calls the listener before returning, with no purchase screen; the real client reports the
    // outcome later.
    listener.onPurchasesUpdated(result, token?.let { listOf(Purchase(sku, it)) })
    return result
  }

  fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
    listener.onAcknowledgePurchaseResponse(BillingResult(
      if (purchases.all.containsValue(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))

  companion object {
    fun newBuilder(context: Context) = Builder(context)

    /** For tests only: the store account buys the product [sku]. */
    fun givePurchase(context: Context, sku: String) =
      store(context).edit().putString(sku, "token-$sku").commit()

    private fun store(context: Context) = context.getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE)
  }
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(billingResult: BillingResult)
  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
  fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
  fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingResult(val responseCode: Int)

class Purchase(val sku: String, val purchaseToken: String) {
  val purchaseState = PurchaseState.PURCHASED

  object PurchaseState {
    const val PURCHASED = 1
  }

  class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String)

class SkuDetailsParams(val skusList: List<String>) {
  class Builder {
    private var skus = listOf<String>()
    fun setSkusList(skus: List<String>) = apply { this.skus = skus }
    fun setType(type: String) = this
    fun build() = SkuDetailsParams(skus)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
  class Builder {
    private lateinit var token: String
    fun setPurchaseToken(token: String) = apply { this.token = token }
    fun build() = AcknowledgePurchaseParams(token)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
  class Builder {
    private lateinit var skuDetails: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = BillingFlowParams(skuDetails)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}
