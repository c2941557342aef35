/*
 * Tests the full-screen native ad screen that openMyActivity launches: the shimmer while loading,
 * the bound ad and its paid event, the chosen close button, a reload after an ad click, and
 * finishing when the load fails. Every case builds a fresh app and then builds Main2Activity from
 * the intent the main activity started. Robolectric records started activities but does not run
 * them.
 */
package com.example.film_meme

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    private val adId = "ca-app-pub-3940256099942544/2247696110"
    private lateinit var app: FlutterApp

    /** Opens the full-screen ad as Dart does; the returned screen has been created only. */
    private fun open(nativeId: String, typeClose: String): ActivityController<Main2Activity> {
        // A new app for each call, so messages from an earlier loop pass are never seen.
        app = FlutterApp()
        app.call("methodChannelNativeFull", "openMyActivity", mapOf("nativeId" to nativeId, "typeClose" to typeClose))
        return Robolectric.buildActivity(Main2Activity::class.java, shadowOf(app.activity).nextStartedActivity).create()
    }

    private fun shownToDart() = app.received("methodChannelNativeFull").filter { it.first == "isShowNativeFull" }

    @Test
    fun showsTheLoadedAdWithTheChosenCloseButtonAndClosesThroughIt() {
        // Any typeClose other than small or large is expected to show the medium button.
        val closeButtons = mapOf("small" to R.id.ivCloseSmall, "large" to R.id.ivCloseLarge, "other" to R.id.ivCloseMedium)
        for ((typeClose, shown) in closeButtons) {
            val controller = open(adId, typeClose)
            val screen = controller.get()
            val shimmer = screen.findViewById<ShimmerFrameLayout>(R.id.shimmer_container)
            // Checked after create and before start, while the ad is still loading.
            assertTrue(shimmer.isShimmerStarted)
            assertEquals(View.VISIBLE, shimmer.visibility)
            controller.start().resume().visible()

            idleUntil { shownToDart().isNotEmpty() }
            // Exactly one shown event, with true, is expected once the ad is bound.
            assertEquals(listOf("isShowNativeFull" to true), shownToDart())
            assertEquals(View.GONE, shimmer.visibility)
            val ad = screen.findViewById<FrameLayout>(R.id.fl_adplaceholder).getChildAt(0)
            assertEquals("Test ad $adId", ad.findViewById<TextView>(R.id.ad_headline).text.toString())
            assertEquals("Body of test ad $adId", ad.findViewById<TextView>(R.id.ad_body).text.toString())
            assertEquals("Open $adId", ad.findViewById<TextView>(R.id.textButton).text.toString())
            val paid = app.received("methodChannelNativeFull").single { it.first == "onPaidEvent" }.second as Map<*, *>
            assertEquals(setOf("dataSource", "currencyCode", "amount", "precision"), paid.keys)

            for (id in closeButtons.values) {
                // Only the chosen button is visible; the assertion message names the typeClose
                // that failed.
                assertEquals(typeClose, id == shown, screen.findViewById<View>(id).visibility == View.VISIBLE)
            }
            screen.onBackPressedDispatcher.onBackPressed()
            // Back is swallowed, so the screen stays open until a close button is used.
            assertFalse(screen.isFinishing)

            screen.findViewById<View>(shown).performClick()
            // Closing sends a second shown event, with false, and then finishes.
            assertEquals(listOf("isShowNativeFull" to true, "isShowNativeFull" to false), shownToDart())
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun aClickOnTheAdLoadsAnotherOne() {
        val controller = open(adId, "medium").start().resume().visible()
        idleUntil { shownToDart().size == 1 }
        val placeholder = controller.get().findViewById<FrameLayout>(R.id.fl_adplaceholder)
        placeholder.getChildAt(0).findViewById<View>(R.id.ad_headline).performClick()
        // The placeholder stays hidden while the next ad loads.
        assertEquals(View.GONE, placeholder.visibility)

        idleUntil { shownToDart().size == 2 }
        // A single child means the new ad view replaced the old one instead of being added beside
        // it.
        assertEquals(1, placeholder.childCount)
        assertEquals(View.VISIBLE, placeholder.visibility)
    }

    @Test
    fun aFailedLoadFinishesTheScreen() {
        val screen = open("not-an-ad-unit", "medium").start().resume().visible().get()
        idleUntil { screen.isFinishing }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.shimmer_container).visibility)
        // A failed load finishes the screen without ever sending a shown event.
        assertTrue(shownToDart().isEmpty())
    }
}
