/*
 * Connects a Flutter app to Android runtime permissions, image picking and capture, file and
 * folder helpers, app info, and file downloads. Calls arrive on the "wee_permission" method
 * channel and are dispatched in onMethodCall. Some calls reply at once through the Result. Others
 * start a permission dialog or a system activity, and their answer comes back later as a named
 * method invoked on the same channel from onRequestPermissionsResult or onActivityResult, matched
 * by request code. Download progress goes out on the "WeePermissionDownload" event channel through
 * the sink saved in onListen, while running tasks sit in downloadPool. The engine must attach
 * first to set appContext and channel, and most activity-bound calls need an attached activity.
 */
package com.talriren.flutter.permission.wee_permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Arrays
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance acts as method handler, event stream handler, and permission and activity-result
 * listener. The top-level extension functions below read and write its public fields. The
 * per-permission requested and denied flags live only in memory, so they start over whenever a new
 * plugin instance is created.
 */
class WeePermissionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener, StreamHandler,
    PluginRegistry.ActivityResultListener {
    /**
     * Set on activity attach and reattach, and cleared on detach. Because of the cast, the host
     * activity must be a FlutterActivity or attaching throws ClassCastException.
     */
    var activity: FlutterActivity? = null

    /**
     * Context.getDir creates the private directory if it is missing and prefixes its name with
     * "app_". The trailing slash lets callers append a file name directly, so "docs" yields a path
     * ending in "app_docs/".
     */
    fun getInternalDir(context: Context,subFolder: String): String{
        return context.getDir(subFolder, Context.MODE_PRIVATE).absolutePath + "/"
    }

    /**
     * appContext and channel are lateinit, so any handler that reads them before this runs throws
     * UninitializedPropertyAccessException. The event channel is not kept in a field; only its
     * sink is stored, in onListen.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload")
        eventChannel.setStreamHandler(this)
    }

    /**
     * Branches that start an activity or a permission dialog do not call result. Their outcome
     * reaches Dart as a separate channel method call, such as "cameraPermission" or
     * "pickImageResult", which Dart code must listen for.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "checkStoragePermission" -> {
                result.success(checkPhotoPermission())
            }
            "hasFlashlight"->{
                result.success(
                    appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                )
            }
            "getExternalDocumentFolder"->{
                // The argument is used only as the suggested title of the new document, and only
                // on Android 10 and later.
                val fileName = call.arguments as String
                // Up to Android 9 the public Documents folder path is sent back directly. From
                // Android 10 the user creates a document through the system picker, and its
                // content URI arrives in onActivityResult under CHOOSE_FOLDER_EXTERNAL_DIR. Both
                // paths answer through "getExternalDocumentFolderResult".
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P){
                    val storageDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    if(!storageDir.exists()){
                        // mkdir creates only the last path segment, and its boolean result is
                        // ignored, so the path is sent even if creation failed.
                        storageDir.mkdir()
                    }
                    activity?.runOnUiThread {
                        channel.invokeMethod("getExternalDocumentFolderResult",storageDir.absolutePath)
                    }
                }else{
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // The document is created with the PDF type whatever extension fileName
                        // carries.
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    // With no attached activity, nothing is started and no result message is ever
                    // sent.
                    activity?.startActivityForResult(intent,CHOOSE_FOLDER_EXTERNAL_DIR)
                }
            }
            "downloadFile"-> downloadFile(call)
            "pickImage"->{
                // Missing arguments default to the gallery with count 0. Any count of 0 or 1 uses
                // the single-item picker.
                val fromCamera: Boolean = call.argument<Boolean>("fromCamera") ?: false
                val count: Int = call.argument<Int>("count") ?: 0
                Log.e("DEVLOGPick","Pickcc $fromCamera $count")
                if(!fromCamera){
                        activity?.startActivityForResult(
                            if (count > 1) {
                                ActivityResultContracts.PickMultipleVisualMedia(count).createIntent(activity!!,
                                    PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build())
                            } else {
                                ActivityResultContracts.PickVisualMedia().createIntent(activity!!,
                                        PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build())
                            },CHOOSE_IMAGE_FROM_GALLERY)
                }else{
                    // For camera capture, an empty temp file is created first and exposed through
                    // a FileProvider. The authority is the package name plus
                    // ".wee_permission_share_file_provider", which must match a provider declared
                    // in the manifest. That provider's paths must cover cacheDir, or getUriForFile
                    // throws IllegalArgumentException.
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The timestamp only makes the file name readable. createTempFile appends its
                    // own random digits, so two captures in the same second still get distinct
                    // files.
                    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                    val photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", appContext.cacheDir)

                    val fileUri = FileProvider.getUriForFile(
                        appContext,
                        appContext.packageName + ".wee_permission_share_file_provider", photoFile
                    )
                    // Kept until the TAKE_IMAGE_FROM_CAMERA result arrives. That result resolves
                    // it back to a file path. It is saved too, for a process that is recreated
                    // while the camera is open.
                    pendingTakeImageCamera = fileUri
                    appContext.getSharedPreferences("wee_permission", Context.MODE_PRIVATE).edit()
                        .putString("pendingTakeImageCamera", fileUri.toString()).apply()
                    // The camera app writes the full-size image into this URI; the result intent
                    // carries no image data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                    activity?.startActivityForResult(intent,TAKE_IMAGE_FROM_CAMERA)
                }
            }
            "shareImage"-> {
                // The path must lie under a directory covered by the same FileProvider
                // configuration, or getUriForFile throws IllegalArgumentException.
                val path = call.arguments as String
                val uri = FileProvider.getUriForFile(
                    appContext,
                    appContext.packageName + ".wee_permission_share_file_provider", File(path)
                )
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Without this grant, the receiving app could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity?.startActivity(Intent.createChooser(intent, null))
            }
            "writeContentToUri" -> writeContentToUri(call,result)
            "getFileInFolder" -> result.success(getFileInFolder(call))
            "cleanFileInFolder" -> cleanFileInFolder(call)
            "cleanTypeInFolder" -> cleanTypeInFolder(call)
            "getCacheFolder" -> result.success(appContext.cacheDir.absolutePath+"/")
            "getWorkingDir" -> result.success(getWorkingDir(call))
            "checkExifImage" -> {
                // "path" is required; a missing value throws NullPointerException out of
                // onMethodCall.
                val path = call.argument<String>("path")!!
                result.success(checkImageExif(path))
            }
            "cancelDownload" -> {
                // The URL is the key that identifies tasks in downloadPool.
                val url: String = call.arguments as String
                removeDownload(url)
            }
            "openMyAppGooglePlay" -> {
                // The store app is tried first through the market scheme. If no activity handles
                // that intent, the ActivityNotFoundException is caught, and the web listing opens
                // instead.
                try {
                    activity?.startActivity( Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "market://details?id=" + appContext.packageName
                        )
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    ))
                } catch (anfe: Exception) {
                    activity?.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=" +  appContext.packageName
                            )
                        ).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    )
                }
            }
            "canWriteFileToExternalStorage"->{
                // Below Android 10 this reuses checkPhotoPermission, which on those versions comes
                // down to READ_EXTERNAL_STORAGE. From Android 10 it answers true without any
                // check.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                    result.success(checkPhotoPermission())
                }else{
                    result.success(true)
                }
            }
            "getAppIcon" -> {
                // Launcher icons are often adaptive rather than BitmapDrawable, so toBitmap draws
                // them onto a white canvas. JPEG keeps no alpha, and quality 80 trades size for
                // detail. The byte array reaches Dart as a Uint8List.
                val drawable: Drawable = appContext.applicationInfo.loadIcon(appContext.packageManager)
                val bitmap: Bitmap = drawable.toBitmap()
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                result.success(stream.toByteArray())
            }
            "getAppName" -> {
                val appName = appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
                result.success(appName)
            }
            "getTimeZone" -> result.success(timeZone)
            "openUrl" -> {
                // The URL is passed through unchanged. If no installed app handles it,
                // startActivity throws ActivityNotFoundException.
                val url = call.arguments as String
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity?.startActivity(intent)
            }
            "getSdkInt" ->{
                result.success(Build.VERSION.SDK_INT)
            }
            "requestStoragePermission" -> requestPhotoPermission()
            "checkCameraPermission" -> {
                result.success(checkCameraPermission())
            }
            "requestCameraPermission" -> {
                // The outcome arrives as "cameraPermission".
                activity!!.requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_REQUEST_CODE
                )
            }
            "checkMicrophonePermission" -> {
                result.success(ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            }
            "requestMicrophonePermission" -> {
                activity!!.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST_CODE)
            }
            "checkNotificationPermission" -> {
                // Below Android 13, posting notifications needs no runtime permission, so granted
                // stays true. The answer is sent as "notificationPermission" with 1 or 0, not
                // through result.
                var granted = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    granted = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                }
                channel.invokeMethod("notificationPermission", if (granted) 1 else 0)
            }
            "requestNotificationPermission" -> {
                // On Android 13 and later, the real answer comes from onRequestPermissionsResult
                // under the same method name used below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_REQUEST_CODE
                    )
                    // Returning here keeps the immediate reply below from also being sent.
                    return
                }
                channel.invokeMethod("notificationPermissionResult", 1)
            }
            "requestWriteFileToExternalStorage" -> {
                // Only grantResults[0], the READ permission, decides the code sent back.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    activity!!.requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        EXTERNAL_STORAGE_REQUEST_CODE
                    )
                    return
                }
                // From Android 10, scoped storage needs no request, so 1 (granted) is sent
                // straight away.
                channel.invokeMethod("externalStorageResult", 1)
            }
            "openAppSetting" -> openAppSetting()
            "setOrientation" -> {
                // Any other string leaves the orientation unchanged. "both" allows every sensor
                // rotation.
                when (call.arguments as String) {
                    "portrait" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "landscape" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "both" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
            }
            else -> {}
        }
    }

    /**
     * Private, so the extension functions cannot use it; they report through downloadSink instead.
     */
    private lateinit var channel : MethodChannel
    lateinit var appContext : Context

    /**
     * Called both for Dart's "cancelDownload" and from each task's completion listener with its
     * key. Only the first matching task is cancelled, but retainAll drops every entry with that
     * URL.
     */
    fun removeDownload(url : String){
        val task = downloadPool.firstOrNull { it.url==url }
        task?.cancel()
        downloadPool.retainAll {
            it.url!=url
        }
        println("After remove ${downloadPool.size}")
    }

    /**
     * Set once a denial is seen while the system offers no rationale. Together with the matching
     * requested flag, it picks between codes 0 and 2 in onRequestPermissionsResult.
     */
    private var isDeniedPhoto = false
    private var isDeniedCamera = false
    private var isDeniedMicrophone = false
    private var isDeniedNotification = false
    private var isDeniedExternalStorage = false

    /**
     * Set after the first result for each request code.
     */
    private var photoRequested = false
    private var cameraRequested = false
    private var microphoneRequested = false
    private var notificationRequested = false
    private var externalStorageRequested = false

    /**
     * Permission request codes and activity request codes share one range. Other listeners on the
     * same activity also receive these codes, so they must not overlap codes used elsewhere in the
     * app.
     */
    val PHOTO_REQUEST_CODE = 1996
    val CAMERA_REQUEST_CODE = 1997
    val MICROPHONE_REQUEST_CODE = 1998
    val NOTIFICATION_REQUEST_CODE = 1999
    val EXTERNAL_STORAGE_REQUEST_CODE = 2000
    val CHOOSE_FOLDER_EXTERNAL_DIR = 2001
    val TAKE_IMAGE_FROM_CAMERA = 2002
    val CHOOSE_IMAGE_FROM_GALLERY = 2003


    /**
     * Only the three pure rotations map to degrees. Normal, undefined and mirrored orientations,
     * and files ExifInterface cannot open, all give 0. A photo tagged ORIENTATION_ROTATE_270, for
     * example, returns 270.
     */
    private fun checkImageExif(photoPath:String):Int{
        val ei = try {
            ExifInterface(photoPath)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }
        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                return 90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                return 180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                return 270
            }
        }
        return 0
    }

    /**
     * Each branch reports 1 for granted, 0 for denied where asking again may still help, and 2 for
     * denied with the dialog no longer shown. Only the first permission and grant entry are
     * checked, so multi-permission requests are judged by READ_MEDIA_IMAGES or
     * READ_EXTERNAL_STORAGE. An empty grantResults, which happens when the request is interrupted,
     * returns false and sends Dart nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        Log.e("DEVLOG","onRequestPermissionsResult $requestCode  $grantResults $permissions")
        if (grantResults.size == 0) {
            return false
        }
        val verified = grantResults[0] == PackageManager.PERMISSION_GRANTED
        var callbackCode = 1
        // A trace: first denial with a rationale shown gives 0. A later denial without a
        // rationale, with photoRequested true and isDeniedPhoto false, gives 0 and sets the flag.
        // Any further such denial gives 2. A denial without a rationale on the very first result
        // gives 2 at once.
        if(requestCode==PHOTO_REQUEST_CODE){
            if (verified) {
                callbackCode = 1
            }else{
                // A rationale is offered once the user has denied but the system would still show
                // the dialog.
                if(activity!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callbackCode = 0
                }else{
                    if(photoRequested){
                        if(isDeniedPhoto){
                            callbackCode = 2
                        }else{
                            callbackCode = 0
                            isDeniedPhoto = true
                        }
                    }else{
                        isDeniedPhoto = true
                        callbackCode = 2
                    }
                }
            }
            channel.invokeMethod("storagePermission", callbackCode)
            // Set only after the reply, so the first result in this instance still sees it as
            // false.
            photoRequested = true
            return true
        }

        // Same decision as the photo branch, with the camera flags, replying as
        // "cameraPermission".
        if(requestCode==CAMERA_REQUEST_CODE){
            if (verified) {
                callbackCode = 1
            }else{
                if(activity!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callbackCode = 0
                }else{
                    if(cameraRequested){
                        if(isDeniedCamera){
                            callbackCode = 2
                        }else{
                            callbackCode = 0
                            isDeniedCamera = true
                        }
                    }else{
                        isDeniedCamera = true
                        callbackCode = 2
                    }
                }
            }
            channel.invokeMethod("cameraPermission", callbackCode)
            cameraRequested = true
            return true
        }

        // Same decision, with the microphone flags, replying as "microphonePermission".
        if(requestCode==MICROPHONE_REQUEST_CODE){
            if (verified) {
                callbackCode = 1
            }else{
                if(activity!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callbackCode = 0
                }else{
                    if(microphoneRequested){
                        if(isDeniedMicrophone){
                            callbackCode = 2
                        }else{
                            callbackCode = 0
                            isDeniedMicrophone = true
                        }
                    }else{
                        isDeniedMicrophone = true
                        callbackCode = 2
                    }
                }
            }
            channel.invokeMethod("microphonePermission", callbackCode)
            microphoneRequested = true
            return true
        }

        // Same decision, with the notification flags. It replies as
        // "notificationPermissionResult", the name that requestNotificationPermission also uses
        // below Android 13.
        if(requestCode==NOTIFICATION_REQUEST_CODE){
            if (verified) {
                callbackCode = 1
            }else{
                if(activity!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callbackCode = 0
                }else{
                    if(notificationRequested){
                        if(isDeniedNotification){
                            callbackCode = 2
                        }else{
                            callbackCode = 0
                            isDeniedNotification = true
                        }
                    }else{
                        isDeniedNotification = true
                        callbackCode = 2
                    }
                }
            }
            channel.invokeMethod("notificationPermissionResult", callbackCode)
            notificationRequested = true
            return true
        }

        // Same decision, with the external storage flags. It replies as "externalStorageResult",
        // the name also sent straight away on Android 10 and later.
        if(requestCode==EXTERNAL_STORAGE_REQUEST_CODE){
            if (verified) {
                callbackCode = 1
            }else{
                if(activity!!.shouldShowRequestPermissionRationale(permissions[0])){
                    callbackCode = 0
                }else{
                    if(externalStorageRequested){
                        if(isDeniedExternalStorage){
                            callbackCode = 2
                        }else{
                            callbackCode = 0
                            isDeniedExternalStorage = true
                        }
                    }else{
                        isDeniedExternalStorage = true
                        callbackCode = 2
                    }
                }
            }
            channel.invokeMethod("externalStorageResult", callbackCode)
            externalStorageRequested = true
            return true
        }
        return false
    }

    /**
     * Only the method handler is cleared; the event stream handler and downloadSink stay as they
     * were.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }


    /**
     * Registering both listeners here is what routes permission and activity results to this
     * object.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A configuration change brings a new activity and binding, so the listeners are registered
     * again on it.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * activity keeps referring to the old instance until onReattachedToActivityForConfigChanges
     * replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * Holds active tasks so cancelDownload can find them by URL. The duplicate check in
     * downloadFile relies on DownloadTask's equality.
     */
    var downloadPool = mutableListOf<DownloadTask>()
    /**
     * Null until Dart starts listening. Download events sent before then are dropped by the safe
     * calls.
     */
    var downloadSink : EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        downloadSink = events
    }

    /**
     * The stored sink is left set when Dart cancels its subscription.
     */
    override fun onCancel(arguments: Any?) {
    }
    var pendingTakeImageCamera:Uri? =null
    /**
     * Only the folder branch returns true. The gallery and camera branches reply to Dart but then
     * fall through to return false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == CHOOSE_FOLDER_EXTERNAL_DIR) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK with no data or no URI sends no reply at all.
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        Log.e("DEVLOG Result OK",uri.toString())
                        activity?.runOnUiThread {
                            channel.invokeMethod("getExternalDocumentFolderResult", uri.toString())
                        }
                    }
                }
            }else{
                // Any result other than OK, including a cancel, replies with null.
                Log.e("DEVLOG Error","NOT OKKK")
                activity?.runOnUiThread {
                    channel.invokeMethod("getExternalDocumentFolderResult", null)
                }
            }
            return true
        }
        // A single pick arrives in data.data, and a multiple pick in clipData. "pickImageResult"
        // always carries a list of paths, even for one image, or null.
        if(requestCode==CHOOSE_IMAGE_FROM_GALLERY){
            if(resultCode==Activity.RESULT_OK){
                val uri = data?.data
                if(uri==null){
                    val clipData = data?.clipData
                    if(clipData!=null){
                        val listPath = mutableListOf<String>()
                        for(i in 0  until clipData.itemCount){
                            val item = clipData.getItemAt(i)
                            val itemUri = item.uri
                            if(itemUri==null){
                                activity?.runOnUiThread {
                                    channel.invokeMethod("pickImageResult", null)
                                }
                                // If any item fails, null is sent once. Clearing the list keeps
                                // the isNotEmpty check below from also sending the partial list.
                                listPath.clear()
                                break
                            }
                            val path = FileUtils().getPathFromUri(appContext, itemUri)
                            if(path==null){
                                activity?.runOnUiThread {
                                    channel.invokeMethod("pickImageResult", null)
                                }
                                listPath.clear()
                                break
                            }else{
                                listPath.add(path)
                            }
                        }
                        // A clipData with zero items ends with no reply.
                        if(listPath.isNotEmpty()){
                            activity?.runOnUiThread {
                                channel.invokeMethod("pickImageResult", listPath)
                            }
                        }
                    }else{
                        activity?.runOnUiThread {
                            channel.invokeMethod("pickImageResult", null)
                        }
                    }
                }else{
                    val path = FileUtils().getPathFromUri(appContext, uri)
                    if(path==null){
                        activity?.runOnUiThread {
                            channel.invokeMethod("pickImageResult", null)
                        }
                    }else{
                        activity?.runOnUiThread {
                            channel.invokeMethod("pickImageResult", arrayListOf(path))
                        }
                    }
                }
            } else{
                activity?.runOnUiThread {
                    channel.invokeMethod("pickImageResult", null)
                }
            }
        }
        // When the in-memory URI is gone, the saved preference restores it. With neither present,
        // the method returns false without replying. A cancelled capture sends no reply either.
        if(requestCode==TAKE_IMAGE_FROM_CAMERA){
            if(resultCode == Activity.RESULT_OK){
                val pending = pendingTakeImageCamera ?: Uri.parse(
                    appContext.getSharedPreferences("wee_permission", Context.MODE_PRIVATE)
                        .getString("pendingTakeImageCamera", null) ?: return false
                )
                val path = FileUtils().getPathFromUri(appContext, pending)
                activity?.runOnUiThread {
                    // If the path cannot be resolved, the list holds a single null.
                    channel.invokeMethod("pickImageResult", arrayListOf(path))
                }
            }
        }
        return false
    }
    /**
     * Returns the provider's display name for the URI, or null when there is no row, no such
     * column, or any error. A missing activity makes activity!! throw, which the outer catch turns
     * into null as well. The cursor is closed in finally on every path.
     */
    private fun getFileName(uri: Uri): String? {
        var res: String? = null
        try {
            activity!!.let {
                val returnCursor: Cursor? =it.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)

                try {
                    Log.e("DEVLOG","HIHIHIHI")
                    if(returnCursor!=null && returnCursor.moveToFirst()){
                        val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1) {
                            res= returnCursor.getString(nameIndex)
                        }
                    }
                } catch (e:Exception) {
                    Log.e("DEVLOG","ERORORO HIHI")
                    e.printStackTrace()
                } finally {
                    returnCursor?.close()
                }
            }
        } catch (e:Exception) {
            e.printStackTrace()
            Log.e("DEVLOG", "Failed to get file name: $e")
        }
        return res
    }
}

/**
 * Both branches give the device's default region ID, such as "Europe/Paris". ZoneId needs API 26,
 * hence the TimeZone fallback for older devices.
 */
val WeePermissionPlugin.timeZone: String
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZoneId.systemDefault().id
        } else {
            TimeZone.getDefault().id
        }
    }

/**
 * Uses the activity as the Context, so it throws when no activity is attached.
 */
fun WeePermissionPlugin.getWorkingDir(call: MethodCall): String {
    val dir = call.arguments as String
    return getInternalDir(activity!!, dir)
}

/**
 * Names are sorted newest first by lastModified, so files modified at times 200 and 100 come back
 * in that order. Only bare names are returned, not paths. A path that is missing or is a plain
 * file yields an empty list.
 */
fun WeePermissionPlugin.getFileInFolder(call: MethodCall): List<String> {
    val src = call.arguments as String
    val directory = File(src)
    if (directory.isDirectory) {
        val files = directory.listFiles()!!
        Arrays.sort(files) { o1, o2 ->
            o2.lastModified().compareTo(o1.lastModified())
        }
        return files.map { it.name }
    } else {
        return listOf()
    }
}

/**
 * Opens this app's system details screen, where the user can grant a permission after a code 2
 * reply.
 */
fun WeePermissionPlugin.openAppSetting() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val uri = Uri.fromParts("package", activity!!.packageName, null)
    intent.data = uri
    activity!!.startActivity(intent)
}

/**
 * True if any one of these holds: images or video granted on Android 13 and later; partial
 * user-selected access on Android 14 and later; or READ_EXTERNAL_STORAGE granted. Partial photo
 * access therefore counts as granted.
 */
fun WeePermissionPlugin.checkPhotoPermission(): Boolean {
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

/**
 * The set requested depends on the Android version. The reply, "storagePermission", is judged on
 * the first entry, READ_MEDIA_IMAGES or READ_EXTERNAL_STORAGE.
 */
fun WeePermissionPlugin.requestPhotoPermission() {
    //Android 14 and above
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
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

/**
 * Unlike checkPhotoPermission, this checks against the activity, so it throws when none is
 * attached.
 */
fun WeePermissionPlugin.checkCameraPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
        activity!!, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Deletes each direct entry whose name is not in excepts, so excepts ["a.jpg"] in a folder of
 * a.jpg and b.jpg removes only b.jpg. File.delete leaves non-empty subdirectories in place.
 * Missing arguments and I/O errors are caught and logged, and no reply is sent.
 */
fun WeePermissionPlugin.cleanFileInFolder(call: MethodCall) {
    try {
        val src = call.argument<String>("folder")!!
        val excepts = call.argument<List<String>>("excepts")!!
        val directory = File(src)
        if (directory.exists()) {
            val files = directory.listFiles()!!
            Log.e("CleanTrash", "Folder has ${files.size} files")
            files.forEach {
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

/**
 * The extension is the text after the last dot, compared case-sensitively, so "x.JPG" does not
 * match "jpg". A name with no dot yields the whole name, which matches only if that full name is
 * listed.
 */
fun WeePermissionPlugin.cleanTypeInFolder(call: MethodCall) {
    try {
        val src = call.argument<String>("folder")!!
        val extensions = call.argument<List<String>>("ext")!!

        val directory = File(src)
        if (directory.exists()) {
            val files = directory.listFiles()!!
            files.forEach {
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

/**
 * Missing arguments throw before the try block. If openOutputStream returns null, nothing is
 * written and the reply below is still true. use closes the stream even when write throws.
 */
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

/**
 * No reply goes through result. Progress and completion are sent as maps keyed by the URL on the
 * download event channel. Listener calls switch to the main dispatcher because an EventSink must
 * be used on the platform thread. download() runs inside the IO context.
 */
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
                        // Completion always reports progress 100.0, with a DONE or ERROR state,
                        // before the task is removed from the pool.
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
            // A task equal to one already in the pool is logged and never started.
            if (downloadPool.contains(task)) {
                Log.e("WeeDownload", "Has contain download task")
            } else {
                downloadPool.add(task)
                task.download()
            }
        }
    }
}

/**
 * A BitmapDrawable hands back its own backing bitmap, not a copy. Any other drawable is drawn onto
 * a white ARGB_8888 bitmap sized from its bounds, or from its intrinsic size when the bounds are
 * empty. setBounds changes the drawable's own bounds as a side effect.
 */
fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable) {
        return this.bitmap
    }
    val bitmap = Bitmap.createBitmap(
        if(bounds.isEmpty) intrinsicWidth else bounds.width(),
        if(bounds.isEmpty) intrinsicHeight else bounds.height(),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    this.setBounds(0, 0, canvas.width, canvas.height)
    this.draw(canvas)
    return bitmap
}
