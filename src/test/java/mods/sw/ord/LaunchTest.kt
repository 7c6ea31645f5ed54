/*
 * Each test sets what the billing stub's store holds, launches Aid with the launcher intent and
 * reads which activity it started; Max is built separately, and its button's purchase result goes
 * to Aid's listener.
 */
package mods.sw.ord

import android.widget.Button
import com.android.billingclient.api.BillingClient
import mods.sw.ord.db.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(
        Aid::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * Consumes one recorded start, so each call sees only the starts after the previous call; null
     * when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    private fun subscribe() = Robolectric.buildActivity(Max::class.java).setup().get()
        .findViewById<Button>(R.id.buttonSubscribe).performClick()

    @Test
    fun withoutTheSubscriptionMaxOpensAndItsButtonDoesNotReachAura() {
        BillingClient.givePurchase(app, "another_product")
        assertTrue(launch().isFinishing)
        assertEquals(Max::class.java.name, started())
        assertEquals(App.hello, App.skuDetails.sku)
        subscribe()
        // The stub cancels a flow for a product the account lacks, so the click starts nothing.
        assertNull(started())
    }

    @Test
    fun aHeldSubscriptionOpensAura() {
        BillingClient.givePurchase(app, App.hello)
        launch()
        assertEquals(Aura::class.java.name, started())
    }

    @Test
    fun aPurchaseMadeThroughMaxOpensAura() {
        launch()
        assertEquals(Max::class.java.name, started())
        // Granted after launch, so Aid found no subscription at launch and opened Max.
        BillingClient.givePurchase(app, App.hello)
        subscribe()
        assertEquals(Aura::class.java.name, started())
    }
}
