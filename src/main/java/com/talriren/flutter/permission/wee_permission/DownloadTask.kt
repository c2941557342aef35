/*
 * Downloads one URL into a file on the calling thread, calls back with whole-percent progress, and
 * then calls back once with success or failure. cancel may run on another thread: it sets a
 * volatile flag that the copy loop checks, and it disconnects the live connection so that a
 * blocked read ends. Equality and hash use only the url, so tasks for one url with different
 * folders or file names count as the same.
 */
package com.talriren.flutter.permission.wee_permission

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches url into folder/fileName. Two tasks for one url are equal, so the plugin's pool keeps a
 * url from being downloaded twice at once.
 */
class DownloadTask(
    val url: String,
    private val folder: String,
    private val fileName: String,
    private val onProgressListener: suspend (Double) -> Unit,
    private val onCompleteListener: suspend (Boolean, String) -> Unit
) {
    @Volatile
    private var cancelled = false

    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Blocks the calling (IO) thread until the file is saved, reporting whole percents as bytes
     * arrive, then completes with true; an HTTP error, an I/O error or a cancel completes with
     * false and removes the partial file.
     */
    suspend fun download() {
        val file = File(folder, fileName)
        val success = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            this.connection = connection
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            // contentLengthLong is -1 when the server sends no length; every chunk then computes
            // 0, so progress is reported only once.
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var received = 0L
                    var reported = -1
                    while (!cancelled) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        received += count
                        // With total 102400 and 8192 bytes received, 819200 / 102400 gives 8.
                        val percent = if (total > 0) (received * 100 / total).toInt() else 0
                        // Only changed values are reported, so one download makes at most 101
                        // progress calls however small its chunks are.
                        if (percent != reported) {
                            reported = percent
                            onProgressListener(percent.toDouble())
                        }
                    }
                }
            }
            // A cancel that ends the loop without an exception still counts as a failure.
            !cancelled
        } catch (e: IOException) {
            false
        } finally {
            // This refers to the field, because the local val's scope ends with the try block; the
            // disconnect runs on every path.
            connection?.disconnect()
        }
        // A failed or cancelled download leaves no partial file behind.
        if (!success) {
            file.delete()
        }
        onCompleteListener(success, url)
    }

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    override fun equals(other: Any?): Boolean = other is DownloadTask && other.url == url

    override fun hashCode(): Int = url.hashCode()
}
