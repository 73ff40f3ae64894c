/*
 * Status of an update download: progress percent, null when size unknown, success, or failure
 * reason.
 */
package com.example.pullit.service

sealed interface AppUpdateDownloadStatus {
    data class Downloading(val percent: Int?) : AppUpdateDownloadStatus
    data object Successful : AppUpdateDownloadStatus
    data class Failed(val reason: Int) : AppUpdateDownloadStatus
}
