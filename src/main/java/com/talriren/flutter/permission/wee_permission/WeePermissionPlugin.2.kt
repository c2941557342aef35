package com.talriren.flutter.permission.wee_permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.ZoneId
import java.util.Arrays
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val WeePermissionPlugin.timeZone: String
    get() {
        // java.time is only available from API 26. Both branches give a region ID such as
        // "Asia/Tokyo".
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZoneId.systemDefault().id;
        } else {
            TimeZone.getDefault().id;
        }
    }

fun WeePermissionPlugin.getWorkingDir(call: MethodCall): String {
    val dir = call.arguments as String
    return getInternalDir(activity!!, dir)
}

fun WeePermissionPlugin.getFileInFolder(call: MethodCall): List<String> {
    val src = call.arguments as String
    val directory = File(src)
    if (directory.isDirectory) {
        val files = directory.listFiles()!!
        // Sorts newest first: comparing o2 to o1 puts larger lastModified values earlier, so a
        // file changed at 2000 ms comes before one changed at 1000 ms.
        Arrays.sort(files) { o1, o2 ->
            o2.lastModified().compareTo(o1.lastModified())
        }
        return files.toList().map { it.name }
    } else {
        return listOf()
    }
}

fun WeePermissionPlugin.openAppSetting() {
    var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A "package:" URI makes the settings screen open this app's details page.
    val uri = Uri.fromParts("package", activity!!.packageName, null)
    intent.data = uri
    activity!!.startActivity(intent)
}

fun WeePermissionPlugin.checkPhotoPermission(): Boolean {
    // True if any one route grants access: full images or video on API 33+, user-selected media on
    // API 34+, or legacy READ_EXTERNAL_STORAGE on any version.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            (ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.READ_MEDIA_VIDEO
                    ) == PackageManager.PERMISSION_GRANTED))
            ||
            //Android 14 and above
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    ContextCompat.checkSelfPermission(
                        appContext, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED)
            ||
            ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
}

fun WeePermissionPlugin.requestPhotoPermission() {
    //Android 14 and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // On API 34+, the user-selected permission is requested too, so picking only some photos
        // still counts as granted in checkPhotoPermission.
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ), PHOTO_REQUEST_CODE
        )
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            ), PHOTO_REQUEST_CODE
        )
    } else {
        activity!!.requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), PHOTO_REQUEST_CODE
        )
    }
}

fun WeePermissionPlugin.checkCameraPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
        activity!!, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
}

fun WeePermissionPlugin.cleanFileInFolder(call: MethodCall) {
    try {
        val src = call.argument<String>("folder")!!
        val excepts = call.argument<List<String>>("excepts")!!
        val directory = File(src)
        if (directory.exists()) {
            val files = directory.listFiles()!!
            Log.e("CleanTrash", "Folder has ${files.size} files")
            files.iterator().forEach {
                // Excepts are compared by bare file name, not by path. A non-empty subdirectory is
                // not removed, because File.delete returns false for it and that result is
                // ignored.
                if(!excepts.contains(it.name)) {
                    it.delete()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("Clean Folder", "Error clean folder")
        e.printStackTrace()
    }
}

fun WeePermissionPlugin.cleanTypeInFolder(call: MethodCall) {
    try {
        val src = call.argument<String>("folder")!!
        val extensions = call.argument<List<String>>("ext")!!

        val directory = File(src)
        if (directory.exists()) {
            val files = directory.listFiles()!!
            files.iterator().forEach {
                // substringAfterLast returns the whole name when there is no dot, so "a.tar.gz"
                // yields "gz" and "README" yields "README". Entries in "ext" therefore carry no
                // leading dot, and matching is case-sensitive.
                val ext = it.name.substringAfterLast(".")
                if(extensions.contains(ext)) {
                    it.delete()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("Clean Folder", "Error clean folder")
        e.printStackTrace()
    }
}

fun WeePermissionPlugin.writeContentToUri(call: MethodCall, result: MethodChannel.Result) {
    val uriString = call.argument<String>("uri")!!
    val content = call.argument<ByteArray>("data")!!
    Log.e("DEVLOG", "Write content to URI $uriString")
    try {
        val uri = Uri.parse(uriString)
        val stream = activity!!.contentResolver.openOutputStream(uri)
        stream?.use { it.write(content) }
    } catch (e: Exception) {
        Log.e("DEVLOG", "Error write content to URI")
        e.printStackTrace()
        result.success(false)
        return
    }
    try {
        result.success(true)
    } catch (e: Exception) {
        Log.e("DEVLOG", "Error write content to URI")
        e.printStackTrace()
        result.success(false)
    }
}

fun WeePermissionPlugin.downloadFile(call: MethodCall) {
    val eventName = call.argument<String>("eventName")!!
    val folder = call.argument<String>("folder")!!
    val url = call.argument<String>("url")!!
    val fileName = call.argument<String>("fileName")!!
    GlobalScope.launch {
        withContext(Dispatchers.IO) {
            val task = DownloadTask(
                url,
                folder,
                fileName,
                onProgressListener = { progress ->
                    withContext(Dispatchers.Main) {
                        downloadSink?.success(
                            DownloadMessage(url, DownloadState.PROGRESS, progress).toMap()
                        )
                    }
                },
                onCompleteListener = { success, key ->
                    withContext(Dispatchers.Main) {
                        downloadSink?.success(
                            DownloadMessage(
                                url,
                                if (success) DownloadState.DONE else DownloadState.ERROR,
                                100.0
                            ).toMap()
                        )
                    }
                    removeDownload(key)
                }
            )
            // A task equal to one already pooled is not started a second time. The first task's
            // listeners keep reporting for that url.
            if (downloadPool.contains(task)) {
                Log.e("WeeDownload", "Has contain download task")
            } else {
                downloadPool.add(task)
                task.download()
            }
        }
    }
}

fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return this.bitmap
    }
    // Uses the current bounds when they are set; otherwise it falls back to the intrinsic size.
    val bitmap = Bitmap.createBitmap(
        if(bounds.isEmpty) intrinsicWidth else bounds.width(),
        if(bounds.isEmpty) intrinsicHeight else bounds.height(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    // Transparent areas come out white instead of transparent.
    canvas.drawColor(Color.WHITE)
    // The drawable keeps these new bounds after this call returns.
    this.setBounds(0, 0, canvas.width, canvas.height)
    this.draw(canvas)
    return bitmap
}
