/*
 * Tests the wee_permission channel end to end through a started app. Each test calls a method as
 * Dart would, plays the system's part, and checks what the plugin sent back. The system's part can
 * be the permission dialog, an activity result, a loopback HTTP server or a content provider. The
 * plugin answers some calls with the call's result and others with a later method call to Dart,
 * which sent and last read. The download tests share one latch, hold, that keeps a response half
 * sent until the test releases it. The @After method releases it so that no server thread stays
 * blocked.
 */
package com.talriren.flutter.permission.wee_permission

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.example.film_meme.FlutterApp
import com.example.film_meme.idleUntil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The share test expects stream URIs under this authority, and uriOf builds its URIs with it.
 */
private const val AUTHORITY = "com.example.film_meme.wee_permission_share_file_provider"
private const val DENIED = PackageManager.PERMISSION_DENIED
private const val GRANTED = PackageManager.PERMISSION_GRANTED

@RunWith(RobolectricTestRunner::class)
class WeePermissionPluginTest {
    private val app by lazy { FlutterApp() }
    private val act get() = app.activity
    private fun w(method: String, args: Any? = null) = app.call("wee_permission", method, args)
    /**
     * Gives the arguments of each call of one method that native code sent on the plugin channel,
     * in order.
     */
    private fun sent(method: String) = app.received("wee_permission").filter { it.first == method }.map { it.second }
    /**
     * Throws if the method was never sent, which turns a missing reply into a test failure.
     */
    private fun last(method: String) = sent(method).last()
    private fun uriOf(file: File) = FileProvider.getUriForFile(act, AUTHORITY, file)
    /**
     * Creates the parent folders, then writes or overwrites the file.
     */
    private fun File.with(bytes: ByteArray) = apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** FileProvider keeps its roots in a static cache; Robolectric gives each test new folders. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Requests through Dart, then answers the dialog as the system does; returns the code sent back. */
    private fun answer(request: String, reply: String, result: Int, rationale: Boolean = false): Any? {
        w(request)
        // The request the plugin just made, with its request code and permissions.
        val asked = shadowOf(act).lastRequestedPermission
        // The rationale is set only for the first permission asked, which is the one this helper
        // depends on.
        shadowOf(act.packageManager).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], rationale)
        // Every requested permission gets the same answer, passed back with the plugin's own
        // request code.
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
        return last(reply)
    }

    /**
     * Pairs each request method with the method the plugin calls to report its result.
     */
    private val requests = listOf(
        "requestStoragePermission" to "storagePermission", "requestCameraPermission" to "cameraPermission",
        "requestMicrophonePermission" to "microphonePermission",
        "requestNotificationPermission" to "notificationPermissionResult"
    )

    @Test
    fun checksAreFalseUntilThePermissionIsGranted() {
        val checks = listOf("checkStoragePermission" to Manifest.permission.READ_MEDIA_IMAGES,
            "checkCameraPermission" to Manifest.permission.CAMERA, "checkMicrophonePermission" to Manifest.permission.RECORD_AUDIO)
        // Each check answers false through the call result while nothing is granted.
        checks.forEach { (method, _) -> assertEquals(method, false, w(method).result) }
        w("checkNotificationPermission")
        // The notification check replies with a separate call carrying 0 or 1, not with a call
        // result.
        assertEquals(0, last("notificationPermission"))

        // Grants every checked permission at once, along with notifications.
        shadowOf(act.application).grantPermissions(*checks.map { it.second }.toTypedArray(), Manifest.permission.POST_NOTIFICATIONS)
        checks.forEach { (method, _) -> assertEquals(method, true, w(method).result) }
        w("checkNotificationPermission")
        assertEquals(1, last("notificationPermission"))
    }

    @Test
    fun requestsReportFirstDenialAsTwoGrantAsOneAndRationaleAsZero() {
        // The three answers run in sequence on one app, so the rationale case comes after earlier
        // requests.
        requests.forEach { (request, reply) ->
            assertEquals(request, 2, answer(request, reply, DENIED))
            assertEquals(request, 1, answer(request, reply, GRANTED))
            assertEquals(request, 0, answer(request, reply, DENIED, rationale = true))
        }
    }

    @Test
    fun denialWithoutRationaleAfterAnEarlierRequestReportsZeroOnceThenTwo() {
        requests.forEach { (request, reply) ->
            answer(request, reply, GRANTED)
            // A denial without rationale after an earlier request is expected to report 0 the
            // first time.
            assertEquals(request, 0, answer(request, reply, DENIED))
            // The same denial repeated is then expected to report 2.
            assertEquals(request, 2, answer(request, reply, DENIED))
        }
    }

    @Test
    fun externalStorageIsGrantedAtOnceAndAppSettingOpensTheAppDetails() {
        // Writing to external storage is expected to report 1 at once without opening any dialog.
        w("requestWriteFileToExternalStorage")
        assertEquals(listOf<Any?>(1), sent("externalStorageResult"))
        assertNull(shadowOf(act).lastRequestedPermission)

        w("openAppSetting")
        val started = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // App details are opened for the app's own package URI.
        assertEquals("package:com.example.film_meme", started.dataString)
    }

    @Test
    fun foldersAreGivenListedNewestFirstAndCleaned() {
        // Folder paths are expected with a trailing slash.
        assertEquals(act.cacheDir.absolutePath + "/", w("getCacheFolder").result)
        assertEquals(act.getDir("x", Context.MODE_PRIVATE).absolutePath + "/", w("getWorkingDir", "x").result)

        val dir = File(act.cacheDir, "list")
        // Modification times are set explicitly, so the order does not depend on how fast the
        // files were written.
        listOf("old" to 1_000L, "new" to 3_000L, "mid" to 2_000L).forEach { (name, time) ->
            File(dir, name).with(byteArrayOf(1)).setLastModified(time)
        }
        // Expected newest first: 3000, then 2000, then 1000.
        assertEquals(listOf("new", "mid", "old"), w("getFileInFolder", dir.path).result)

        // Every file is removed except the names in excepts.
        w("cleanFileInFolder", mapOf("folder" to dir.path, "excepts" to listOf("mid")))
        assertEquals(listOf("mid"), dir.list()!!.toList())

        // Names chosen to test matching on the extension only.
        listOf("a.tmp", "b.txt", "tmp.txt", "c.tar.tmp").forEach { File(dir, it).with(byteArrayOf(2)) }
        w("cleanTypeInFolder", mapOf("folder" to dir.path, "ext" to listOf("tmp")))
        // Only names ending in .tmp are removed: a.tmp and c.tar.tmp go, while tmp.txt stays.
        assertEquals(setOf("mid", "b.txt", "tmp.txt"), dir.list()!!.toSet())
    }

    @Test
    fun externalDocumentPickerAnswersTheCreatedUriOrNull() {
        val shadow = shadowOf(act)
        // Starts a create-document request with the argument as its title; the chosen URI comes
        // back by a later call.
        w("getExternalDocumentFolder", "report.pdf")
        val asked = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("report.pdf", asked.getStringExtra(Intent.EXTRA_TITLE))
        shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/report.pdf")))
        assertEquals("content://docs/report.pdf", last("getExternalDocumentFolderResult"))

        w("getExternalDocumentFolder", "report.pdf")
        // A cancelled picker is expected to report null as its result.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("content://docs/report.pdf", null), sent("getExternalDocumentFolderResult"))
    }

    @Test
    fun writeContentToUriWritesThroughTheProviderAndFailsOnUnwritableUris() {
        // The file must exist before writing, so that its provider URI resolves.
        val file = File(act.cacheDir, "out/doc.bin").with(ByteArray(0))
        val bytes = byteArrayOf(7, 8, 9)
        assertEquals(true, w("writeContentToUri", mapOf("uri" to uriOf(file).toString(), "data" to bytes)).result)
        assertArrayEquals(bytes, file.readBytes())
        // A URI with an authority no provider serves is expected to give false.
        assertEquals(false, w("writeContentToUri", mapOf("uri" to "content://nope/x", "data" to bytes)).result)
    }

    // ---- downloads, against a loopback server; hold keeps a response waiting ----

    private val hold = CountDownLatch(1)
    /**
     * 100 KiB whose bytes vary by position, so a misplaced chunk fails the array comparison.
     */
    private val body = ByteArray(100 * 1024) { (it % 251).toByte() }

    @After
    fun release() = hold.countDown()

    private class Server(handle: (HttpExchange) -> Unit) : AutoCloseable {
        // Counted before each handler runs, so a request counts even if its handler fails.
        val hits = AtomicInteger()
        private val pool = Executors.newCachedThreadPool()
        // Port 0 binds a free loopback port; the real port is read back when url is built.
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // The context "/" matches every path; handler errors are dropped and the exchange is
            // always closed.
            createContext("/") { ex -> hits.incrementAndGet(); ex.use { runCatching { handle(it) } } }
            executor = pool
            start()
        }
        // Every download test fetches this one URL, with a query added only for the 404 case.
        val url get() = "http://127.0.0.1:${http.address.port}/file"
        override fun close() { http.stop(0); pool.shutdownNow() }
    }

    /** Sends body, waiting for hold after the first [sent] bytes. */
    private fun HttpExchange.send(sent: Int = body.size) {
        // Declares the full length up front, so the client can compute percentages.
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body, 0, sent)
        responseBody.flush()
        // Flushing before the wait lets the client see progress while the rest is held back; a
        // full send never waits and its second write is empty.
        if (sent < body.size) hold.await(5, TimeUnit.SECONDS)
        responseBody.write(body, sent, body.size - sent)
    }

    /**
     * Listens on the event stream before the test body runs, so no event is missed; the server is
     * closed afterwards.
     */
    private fun serving(handle: (HttpExchange) -> Unit, test: Server.(List<Any?>, File) -> Unit) =
        Server(handle).use { it.test(app.dart.listen("WeePermissionDownload", null).events, File(act.cacheDir, "dl")) }

    /**
     * The event name is fixed because every event is read from the one WeePermissionDownload
     * stream.
     */
    private fun download(dir: File, url: String, name: String = "f.bin") =
        w("downloadFile", mapOf("eventName" to "e", "folder" to dir.path, "url" to url, "fileName" to name))

    private fun states(events: List<Any?>) = events.map { (it as Map<*, *>)["state"] }
    /**
     * Counts the events that finish a download, since each download ends with one DONE or ERROR.
     */
    private fun ends(events: List<Any?>) = states(events).count { it == "DONE" || it == "ERROR" }
    /**
     * A bounded wait whose timeout is not treated as a failure.
     */
    private fun waitFor(millis: Long, condition: () -> Boolean) =
        try { idleUntil(millis, condition) } catch (_: AssertionError) { }

    @Test
    fun downloadSavesTheFileWithProgressThenDoneAndAnHttpErrorGivesError() =
        serving({ if (it.requestURI.query == null) it.send() else it.sendResponseHeaders(404, -1) }) { events, dir ->
            download(dir, url)
            // The request without a query gets the whole body; one with a query gets a 404 with no
            // body.
            idleUntil { ends(events) == 1 }
            assertEquals("DONE", states(events).last())
            assertTrue(events.size > 1 && states(events).dropLast(1).all { it == "PROGRESS" })
            assertTrue(events.all { (it as Map<*, *>)["url"] == url })
            assertArrayEquals(body, File(dir, "f.bin").readBytes())

            download(dir, "$url?missing", "m.bin")
            idleUntil { ends(events) == 2 }
            // A 404 is expected to end with ERROR, and the event carries progress 100.0.
            assertEquals(mapOf("url" to "$url?missing", "state" to "ERROR", "progress" to 100.0), events.last())
            // No file is left behind for the failed download.
            assertFalse(File(dir, "m.bin").exists())
        }

    /**
     * With send(0) the response sends only headers and then holds, so the first download stays
     * running.
     */
    @Test
    fun aUrlAlreadyDownloadingIsNotDownloadedTwiceAndIsFreedWhenDone() = serving({ it.send(0) }) { events, dir ->
        download(dir, url)
        idleUntil { hits.get() == 1 }
        // The same URL while the first is still running; the task pool treats it as a duplicate.
        download(dir, url)
        // Time for the second call to be turned away (or to reach the server).
        waitFor(2_000) { hits.get() > 1 || ShadowLog.getLogsForTag("WeeDownload").isNotEmpty() }
        // Releases the held response, letting the first download finish.
        hold.countDown()
        idleUntil { ends(events) == 1 }
        // Only one request reached the server, so the second call was turned away.
        assertEquals(1, hits.get())
        assertEquals(listOf("DONE"), states(events).filter { it != "PROGRESS" })

        // Waits about 300 ms while still pumping the main looper.
        waitFor(300) { false } // the task leaves the pool on its own thread, after DONE is sent
        // Once freed, the URL can be downloaded again and reaches the server a second time.
        download(dir, url)
        idleUntil { ends(events) == 2 }
        assertEquals(2, hits.get())
    }

    /**
     * 10 KiB is sent before the hold, so progress arrives while the download is blocked.
     */
    @Test
    fun cancelDownloadStopsTheRunningDownloadWithErrorAndEmptiesThePool() = serving({ it.send(10 * 1024) }) { events, dir ->
        download(dir, url)
        idleUntil { "PROGRESS" in states(events) }
        // Cancelling by URL ends the running task.
        w("cancelDownload", url)
        idleUntil { ends(events) == 1 }
        assertEquals("ERROR", states(events).last())
        // The partial file is deleted.
        assertFalse(File(dir, "f.bin").exists())

        // Releases the held server thread before the URL is downloaded again.
        hold.countDown()
        download(dir, url)
        // A second hit plus a second end shows that the cancelled task left the pool.
        idleUntil { hits.get() == 2 && ends(events) == 2 }
    }

    // ---- images ----

    @Test
    fun pickImageFromGalleryGivesCopiesOfThePickedImagesOrNull() {
        val shadow = shadowOf(act)
        // Two files with the same name in different folders, checking that each picked copy is
        // kept apart.
        val a = File(act.filesDir, "pics/a.jpg").with(byteArrayOf(1, 2, 3))
        val b = File(act.filesDir, "more/a.jpg").with(byteArrayOf(4, 5)) // the same display name
        fun pick(args: Map<String, Any>, code: Int, data: Intent?): List<*>? {
            w("pickImage", args)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, code, data)
            return last("pickImageResult") as List<*>?
        }

        // A single pick arrives as the result intent's data.
        val one = pick(mapOf("fromCamera" to false, "count" to 1), Activity.RESULT_OK, Intent().setData(uriOf(a)))!!
        assertEquals(1, one.size)
        assertArrayEquals(a.readBytes(), File(one[0] as String).readBytes())

        val clip = ClipData.newRawUri("", uriOf(a)).apply { addItem(ClipData.Item(uriOf(b))) }
        // A multiple pick arrives as clip data; the copies are expected in clip order.
        val two = pick(mapOf("fromCamera" to false, "count" to 3), Activity.RESULT_OK, Intent().apply { clipData = clip })!!
        assertEquals(listOf(a.readBytes().toList(), b.readBytes().toList()), two.map { File(it as String).readBytes().toList() })

        // A cancelled pick is expected to report null.
        assertNull(pick(mapOf("fromCamera" to false, "count" to 1), Activity.RESULT_CANCELED, null))
    }

    @Test
    fun pickImageFromCameraGivesThePhotoTheCameraWrote() {
        val shadow = shadowOf(act)
        w("pickImage", mapOf("fromCamera" to true))
        // The plugin is expected to pass an output URI in EXTRA_OUTPUT.
        val asked = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        val output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = byteArrayOf(9, 8, 7, 6)
        // The test writes the photo to that URI, as a camera app would.
        act.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        shadow.receiveResult(asked, Activity.RESULT_OK, null)
        val paths = last("pickImageResult") as List<*>
        assertArrayEquals(photo, File(paths.single() as String).readBytes())

        // The process is recreated while the camera is open: the new plugin still gives the photo.
        w("pickImage", mapOf("fromCamera" to true))
        val again = shadow.nextStartedActivityForResult
        val second = byteArrayOf(5, 4)
        act.contentResolver.openOutputStream(again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(second) }
        // A second app stands in for a recreated process, and the result goes to its activity
        // under the earlier request code.
        val recreated = FlutterApp()
        shadowOf(recreated.activity).callOnActivityResult(again.requestCode, Activity.RESULT_OK, null)
        // The new plugin is expected to resolve the photo written by the earlier request.
        val result = recreated.received("wee_permission").last { it.first == "pickImageResult" }.second as List<*>
        assertArrayEquals(second, File(result.single() as String).readBytes())
    }

    @Test
    fun checkExifImageGivesTheRotationInDegrees() {
        // Writes a 4x4 JPEG and sets the orientation tag only when one is given.
        fun jpeg(name: String, orientation: String?) = File(act.cacheDir, name).also { file ->
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file)
            if (orientation != null) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation) }.saveAttributes()
        }
        // Orientation tags 6, 3 and 8 are expected as 90, 180 and 270 degrees; no tag gives 0.
        mapOf("6" to 90, "3" to 180, "8" to 270, null to 0).forEach { (tag, degrees) ->
            assertEquals("orientation $tag", degrees, w("checkExifImage", mapOf("path" to jpeg("p$tag.jpg", tag).path)).result)
        }
        // A missing file is expected to give 0 rather than an error.
        assertEquals(0, w("checkExifImage", mapOf("path" to "/no/such.jpg")).result)
    }

    @Test
    fun shareImageOffersTheFileThroughTheProviderInAChooser() {
        // The file is placed in a working dir, a location the provider is expected to serve.
        val file = File(w("getWorkingDir", "memes").result as String, "s.jpg").with(byteArrayOf(3, 1, 4, 1, 5))
        w("shareImage", file.path)
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // A chooser wrapping ACTION_SEND with an image type is expected.
        assertTrue(send.type!!.startsWith("image/"))
        // Read permission on the URI is granted to the receiving app.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(AUTHORITY, stream.authority)
        // Reading the shared URI through the resolver gives the file's exact bytes.
        assertArrayEquals(file.readBytes(), act.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    // ---- app, device and elsewhere ----

    @Test
    fun appAndDeviceInformation() {
        val pm = shadowOf(act.packageManager)
        // hasFlashlight is expected to follow the camera-flash feature flag.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        assertEquals(true, w("hasFlashlight").result)
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        assertEquals(false, w("hasFlashlight").result)

        val icon = w("getAppIcon").result as ByteArray
        // Checks only the first two bytes of the encoded icon.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), icon.take(2))
        assertEquals("film_meme", w("getAppName").result)
        // The time zone reported is the default zone's id.
        assertEquals(TimeZone.getDefault().id, w("getTimeZone").result)
        assertEquals(35, w("getSdkInt").result)
    }

    @Test
    fun openMyAppGooglePlayOpensTheMarketOrFallsBackToTheWebStore() {
        val shadow = shadowOf(act)
        // The market URI for the app's own package is tried first.
        w("openMyAppGooglePlay")
        val market = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.example.film_meme", market.dataString)

        val web = "https://play.google.com/store/apps/details?id=com.example.film_meme"
        // With activity checks on, a start that no activity resolves fails, so the market URI
        // fails and the web store URL is used instead.
        shadowOf(act.application).checkActivities(true)
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Web" } })
        w("openMyAppGooglePlay")
        assertEquals(web, shadow.nextStartedActivity.dataString)
    }

    @Test
    fun openUrlViewsTheUrlAndSetOrientationLocksTheScreen() {
        w("openUrl", "https://example.com/a")
        val view = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/a", view.dataString)

        // An unknown value such as sideways is expected to behave like both.
        mapOf("portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "both" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, "sideways" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        ).forEach { (value, expected) ->
            w("setOrientation", value)
            assertEquals(value, expected, act.requestedOrientation)
        }
    }
}
