/*
 * Tests what MainActivity sets up on its engine at start: a handler on each ad channel, a factory
 * for each native ad view type, the wee_permission plugin, and immersive flags on focus. It also
 * tests that openMyActivity launches the full-screen ad screen only when both arguments are given,
 * and that the activity survives the rest of its lifecycle.
 */
package com.example.film_meme

import android.view.View
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channels = listOf(
        "native_language_one_method", "native_language_two_method", "native_intro_one_method",
        "native_intro_two_method", "native_intro_three_method", "native_ads_full_screen_intro_method",
        "methodChannelNativeFull"
    )
    private val viewTypes = listOf(
        "native_factory_language_one", "native_factory_language_two", "native_factory_intro_one",
        "native_factory_intro_two", "native_factory_intro_three", "native_full_screen_intro"
    )

    @Test
    fun startConfiguresTheEngineAndCleansUpOnDestroy() {
        val app = FlutterApp()
        channels.forEach { assertTrue(it, app.dart.hasMethodCallHandler(it)) }
        // This factory only probes registration and is never asked to build a view.
        val other = object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            override fun create(context: android.content.Context, viewId: Int, args: Any?): PlatformView =
                throw UnsupportedOperationException()
        }
        // A type that is taken already cannot be registered again.
        viewTypes.forEach { assertFalse(it, app.engine.platformViewsController.registry.registerViewFactory(it, other)) }
        // A result on this channel shows that the plugin is registered on the engine.
        assertEquals(35, app.call("wee_permission", "getSdkInt").result)

        app.activity.onWindowFocusChanged(true)
        val flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Masking with flags ignores any other bits the system adds.
        assertEquals(flags, app.activity.window.decorView.systemUiVisibility and flags)

        // Runs the rest of the lifecycle to check that the activity destroys without error.
        app.controller.pause().stop().destroy()
        assertTrue(app.activity.isDestroyed)
    }

    @Test
    fun openMyActivityStartsTheFullScreenAdOnlyWithBothArguments() {
        val app = FlutterApp()
        val shadow = shadowOf(app.activity)

        val missing = app.call("methodChannelNativeFull", "openMyActivity", mapOf("nativeId" to "ca-app-pub-1/2"))
        assertNull(shadow.nextStartedActivity)
        // A call without typeClose gets INVALID_ARGUMENT and starts no activity.
        assertEquals("INVALID_ARGUMENT", missing.errorCode)

        val reply = app.call(
            "methodChannelNativeFull", "openMyActivity",
            mapOf("nativeId" to "ca-app-pub-1/2", "typeClose" to "small")
        )
        assertTrue(reply.answered)
        assertEquals(Main2Activity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Both arguments are kept in static fields of MainActivity.
        assertEquals("ca-app-pub-1/2", MainActivity.nativeId)
        assertEquals("small", MainActivity.typeClose)

        // Any other method on this channel is answered as not implemented.
        assertTrue(app.call("methodChannelNativeFull", "other").isNotImplemented)
    }
}
