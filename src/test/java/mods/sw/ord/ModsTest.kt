/*
 * Drives Aura on Robolectric and checks the outcome in its views and in the Room database behind
 * db. Work posted to the main looper runs only when idle is called, so clicks are followed by it,
 * and idle with a time moves the clock so delayed work falls due.
 */
package mods.sw.ord

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import mods.sw.ord.utils.db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var aura: Aura

    @Before
    fun startAura() {
        // The first test calls this again to open a second Aura over the same db.
        aura = Robolectric.buildActivity(Aura::class.java).setup().get()
        idle()
    }

    /**
     * Moves the main looper's clock by millis and runs what falls due; with 0 it runs only what is
     * already queued.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun list() = aura.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only laid-out rows have a holder, so the !! throws for a position not bound on screen.
     */
    private fun row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView

    private fun title(row: View) = row.findViewById<TextView>(R.id.titleTextView).text.toString()

    private fun titles() = (0 until list().adapter!!.itemCount).map { title(row(it)) }

    private fun heart(view: View) = view.findViewById<ImageView>(R.id.favoriteImageView)

    /**
     * True only when the heart's drawable was created from ic_fav, as Robolectric records the
     * source resource.
     */
    private fun hearted(view: View) = shadowOf(heart(view).drawable).createdFromResId == R.drawable.ic_fav

    private fun favouriteUids() = db!!.modDao().getAll().filter { it.isFavorite }.map { it.uid }

    private fun tab(i: Int) {
        aura.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
        idle()
    }

    private fun back() {
        aura.onBackPressed()
        idle()
    }

    @Test
    fun theListShowsEachModOnceWithOneRowInRoom() {
        assertEquals(listOf("Castle", "Dragons", "Furniture"), titles())
        assertEquals("Tame and ride dragons.", row(1).findViewById<TextView>(R.id.descTextView).text)
        assertNotNull(row(1).findViewById<ImageView>(R.id.mainImageView).drawable)
        assertFalse(hearted(row(1)))
        // A second start must not add the mods again: three rows remain, uids 1 to 3.
        startAura()
        assertEquals(3, list().adapter!!.itemCount)
        assertEquals(listOf(1, 2, 3), db!!.modDao().getAll().map { it.uid })
    }

    @Test
    fun aHeartInTheListTogglesAndIsSaved() {
        // Row 2 is Furniture, so uid 3 becomes the only favourite.
        heart(row(2)).performClick()
        assertTrue(hearted(row(2)))
        assertEquals(listOf(3), favouriteUids())
        heart(row(2)).performClick()
        assertFalse(hearted(row(2)))
        assertEquals(listOf<Int>(), favouriteUids())
    }

    @Test
    fun theFavouritesTabDropsAnUnheartedModByItsUid() {
        heart(row(1)).performClick()
        heart(row(2)).performClick()
        tab(1)
        assertEquals(listOf("Dragons", "Furniture"), titles())
        // Here row 1 is Furniture, uid 3, whereas row 1 of the full list is Dragons, uid 2; the
        // checks show uid 3 was cleared.
        heart(row(1)).performClick()
        idle()
        assertEquals(listOf("Dragons"), titles())
        assertEquals(listOf(2), favouriteUids())
        tab(0)
        // Back on the full list only Dragons, at position 1, keeps its heart.
        assertEquals(listOf(false, true, false), (0..2).map { hearted(row(it)) })
    }

    @Test
    fun theDetailShowsTheModSavesItsHeartAndBackReturnsToTheList() {
        row(0).performClick()
        idle()
        assertEquals("Castle", aura.findViewById<TextView>(R.id.title).text)
        assertEquals("A stone castle with towers.", aura.findViewById<TextView>(R.id.textView).text)
        assertNotNull(aura.findViewById<ImageView>(R.id.imageView).drawable)
        heart(aura.window.decorView).performClick()
        assertTrue(hearted(aura.window.decorView))
        assertEquals(listOf(1), favouriteUids())
        back()
        assertTrue(hearted(row(0)))
    }

    /**
     * Registers an activity pkg.Main that accepts VIEW intents with this scheme, so such intents
     * resolve to it from then on.
     */
    private fun handles(scheme: String, pkg: String) {
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun downloadTakesTwoSecondsThenInstallHandsTheFileToTheGameOrItsStorePage() {
        row(0).performClick()
        idle()
        val button = aura.findViewById<Button>(R.id.buttonDownload)
        assertEquals("Download", button.text)
        button.performClick()
        idle(1900)
        assertEquals("Downloading", button.text)
        // At 1900 ms the label still reads Downloading; 100 ms more reach 2000 ms and it reads
        // Install.
        idle(100)
        assertEquals("Install", button.text)

        // From here startActivity throws ActivityNotFoundException for an intent no registered
        // activity resolves.
        shadowOf(app).checkActivities(true)
        val page = "details?id=com.mojang.minecraftpe"
        handles("https", "browser")
        button.performClick()
        assertEquals("https://play.google.com/store/apps/$page", shadowOf(app).nextStartedActivity.dataString)
        handles("market", "store")
        button.performClick()
        assertEquals("market://$page", shadowOf(app).nextStartedActivity.dataString)
        // Once the game handles minecraft links, Install copies the file to external files and
        // sends it to the game.
        handles("minecraft", "com.mojang.minecraftpe")
        button.performClick()
        val game = shadowOf(app).nextStartedActivity
        val copy = File(app.getExternalFilesDir(null), "castle.mcaddon")
        assertEquals("com.mojang.minecraftpe", game.`package`)
        assertEquals("minecraft://?=import=${copy.absolutePath}", game.dataString)
        assertEquals("castle add-on\n", copy.readText())
    }

    @Test
    fun leavingTheDetailWhileDownloadingIsSafe() {
        row(0).performClick()
        idle()
        aura.findViewById<Button>(R.id.buttonDownload).performClick()
        // Leaving before the two seconds pass; the later finish must leave the list intact.
        back()
        idle(2000)
        assertEquals(3, list().adapter!!.itemCount)
    }

    @Test
    fun backTwiceWithinFourSecondsLeaves() {
        back()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        idle(4000)
        // Four seconds after the first press it no longer counts, so this back does not finish
        // Aura.
        back()
        assertFalse(aura.isFinishing)
        // 3900 ms after that press, still inside four seconds, the next back finishes Aura.
        idle(3900)
        back()
        assertTrue(aura.isFinishing)
    }
}
