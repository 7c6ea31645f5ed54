package mods.sw.ord.db

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

/**
 * What the screens share about the subscription: Aid builds the billing client and stores the
 * subscription's SKU details, Max launches the purchase with them.
 */
object App {
  /**
   * Both are lateinit: reading either before Aid assigns it throws
   * UninitializedPropertyAccessException.
   */
  lateinit var billingClient: BillingClient
  lateinit var skuDetails: SkuDetails

  // The product id of the subscription.
  const val hello = "mods_subscription"
}
