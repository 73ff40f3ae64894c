/*
 * Suspending wrapper that gets an update download's status by id, delegating wholly to
 * AppUpdateInstaller.query.
 */
package com.example.pullit.ui.navigation

import android.content.Context
import com.example.pullit.service.AppUpdateDownloadStatus
import com.example.pullit.service.AppUpdateInstaller

internal suspend fun downloadStatus(context: Context, downloadId: Long): AppUpdateDownloadStatus =
    AppUpdateInstaller.query(context, downloadId)
