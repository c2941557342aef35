/*
 * The states a download event can carry; their names are sent as strings.
 */
package com.talriren.flutter.permission.wee_permission

enum class DownloadState {
    PROGRESS, DONE, ERROR
}
