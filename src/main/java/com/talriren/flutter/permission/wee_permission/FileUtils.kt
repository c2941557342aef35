/*
 * Turns a picked image URI into a file path a caller can open directly, copying provider content
 * into the cache when needed, or gives null when nothing can be read.
 */
package com.talriren.flutter.permission.wee_permission

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

class FileUtils {
    /**
     * The file path of an image URI. A file:// URI gives its own path. A content:// URI is copied
     * into a new folder under the cache dir, under its display name, and the copy's path is given.
     * Null when the content cannot be read.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // A file URI is not copied, so the caller reads the original file.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        return try {
            // The provider's display name is used first; the URI's last segment is used when the
            // query gives no cursor or no row, and when neither exists the method returns null.
            val name = context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: return null
            // A folder of its own for each copy, so that picks of the same name do not overwrite
            // each other.
            val folder = File(context.cacheDir, "wee_permission_picked/" + UUID.randomUUID())
            // File(name).name keeps only the last path part, so a display name that contains
            // slashes still lands directly inside the new folder.
            val copy = File(folder.apply { mkdirs() }, File(name).name)
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { copy.outputStream().use { output -> it.copyTo(output) } }
            copy.absolutePath
        } catch (e: Exception) {
            // Any exception, from the query through the copy, gives null.
            null
        }
    }
}
