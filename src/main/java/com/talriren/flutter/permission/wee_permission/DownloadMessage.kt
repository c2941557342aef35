/*
 * Turns one download event into the map sent on the event stream, with the state sent as its enum
 * name.
 */
package com.talriren.flutter.permission.wee_permission

/**
 * One event on the "WeePermissionDownload" stream. progress runs from 0 to 100.
 */
class DownloadMessage(val url: String, val state: DownloadState, val progress: Double) {
    fun toMap(): Map<String, Any> = mapOf(
        "url" to url,
        "state" to state.name,
        "progress" to progress
    )
}
