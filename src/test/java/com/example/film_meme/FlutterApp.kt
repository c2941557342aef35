/*
 * Harness that launches MainActivity under Robolectric and talks to its engine as the Dart side
 * would. call sends a method call on a channel, and received reads back, in order, what native
 * code sent on a channel. idleUntil pumps the main looper until work done on other threads shows a
 * result.
 */
package com.example.film_meme

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app started as the launcher starts it, with the Dart side played through the engine. */
class FlutterApp {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * This is read right after setup, so the activity must have set flutterEngineMain2 by then;
     * otherwise !! fails the test.
     */
    val engine = MainActivity.flutterEngineMain2!!
    val dart: DartExecutor get() = engine.dartExecutor

    fun call(channel: String, method: String, arguments: Any? = null): DartExecutor.Reply =
        dart.callMethod(channel, method, arguments)

    /** What native code sent to Dart on the channel, as method to arguments, in order. */
    fun received(channel: String): List<Pair<String, Any?>> =
        dart.messages.filter { it.channel == channel }.map { it.method to it.arguments }
}

/** Runs the main looper, while work on other threads goes on, until the condition holds. */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs tasks queued on the main looper, such as results posted from worker threads, before
        // each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The timeout is checked only after the condition, so the condition always gets one last
        // check.
        if (System.currentTimeMillis() > end) fail("condition not met in time")
        Thread.sleep(10)
    }
}
