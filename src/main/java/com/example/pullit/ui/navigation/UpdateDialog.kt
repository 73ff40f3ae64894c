/*
 * Runs the in-app update flow in three steps: one version request when the dialog first enters
 * composition, a comparison with the installed version name, then remembered state that picks
 * which AlertDialog to show. Starting the download stores its handle, and each new handle restarts
 * a polling effect that feeds progress into the state and, on success, hands the file to install.
 * install either launches the installer or waits at AwaitingInstallPermission, which the resume
 * listener retries after a visit to settings.
 */
package com.example.pullit.ui.navigation

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.example.pullit.service.ApiClient
import com.example.pullit.service.AppUpdateDownload
import com.example.pullit.service.AppUpdateDownloadStatus
import com.example.pullit.service.AppUpdateInstaller
import com.example.pullit.ui.LocalStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Path of the version check on the app's API. */
internal const val VERSION_CHECK_PATH = "/api/app/version"

/** How often the download's progress is read while the dialog shows it. */
private const val PROGRESS_POLL_MS = 500L

/**
 * Checks the API for a newer version once on start and, when there is one, walks the user through
 * the update: Available -> Downloading (progress read from DownloadManager) -> the installer, with
 * AwaitingInstallPermission in between when the app may not yet install packages, or Failed.
 */
@Composable
internal fun UpdateDialog() {
    val context = LocalContext.current
    val strings = LocalStrings.current
    var latest by remember { mutableStateOf<VersionResponse?>(null) }
    // Which dialog is shown; null shows none, so every path closes the dialog by setting it to
    // null.
    var state by remember { mutableStateOf<UpdateDialogState?>(null) }
    var download by remember { mutableStateOf<AppUpdateDownload?>(null) }

    LaunchedEffect(Unit) {
        // A failed check (offline, server error) just shows no dialog.
        val response = runCatching {
            // Runs on the IO dispatcher with a 10 second limit on connecting and on reading.
            withContext(Dispatchers.IO) { requestVersion(VERSION_CHECK_PATH, "GET", 10_000, null) }
        }.getOrNull() ?: return@LaunchedEffect
        // Only a strictly newer server version opens the dialog; an equal version, or none
        // installed, leaves state null.
        if (isNewerVersion(response.version, installedVersion(context))) {
            latest = response
            state = UpdateDialogState.Available
        }
    }

    // Called from the polling effect and the resume listener. With permission it launches the
    // installer and closes the dialog, or shows Failed when that launch returns false; without
    // permission the dialog waits.
    fun install(file: java.io.File) {
        if (AppUpdateInstaller.canRequestPackageInstalls(context)) {
            state = if (AppUpdateInstaller.launchInstaller(context, file)) null else UpdateDialogState.Failed
        } else {
            state = UpdateDialogState.AwaitingInstallPermission
        }
    }

    fun startDownload() {
        val response = latest ?: return
        download = runCatching {
            // The APK comes from the reply's web host, or from the API base URL when the reply
            // names none; an exception from enqueue counts as a failed start.
            AppUpdateInstaller.enqueue(context, response.webHost ?: ApiClient.BASE_URL, response.version)
        }.getOrNull()
        // Downloading(null) means no percent is known yet, which is shown as an indeterminate bar.
        state = if (download == null) UpdateDialogState.Failed else UpdateDialogState.Downloading(null)
    }

    // Polls the download until it succeeds or fails.
    LaunchedEffect(download) {
        // Compose cancels and restarts this loop when download changes, so a retry from Failed
        // polls the new handle; a null handle polls nothing.
        val current = download ?: return@LaunchedEffect
        while (true) {
            when (val status = downloadStatus(context, current.id)) {
                is AppUpdateDownloadStatus.Downloading -> state = UpdateDialogState.Downloading(status.percent)
                AppUpdateDownloadStatus.Successful -> {
                    install(current.file)
                    return@LaunchedEffect
                }
                is AppUpdateDownloadStatus.Failed -> {
                    state = UpdateDialogState.Failed
                    return@LaunchedEffect
                }
            }
            delay(PROGRESS_POLL_MS)
        }
    }

    // Back from the settings screen: install once the permission is granted.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Reuses the file of the download that finished while the permission was missing.
        val file = download?.file
        if (state == UpdateDialogState.AwaitingInstallPermission && file != null &&
            AppUpdateInstaller.canRequestPackageInstalls(context)
        ) {
            install(file)
        }
    }

    // Dismissing only hides the dialog; the Downloading dialog offers no way to dismiss it.
    val dismiss = { state = null }
    when (val current = state) {
        null -> Unit
        UpdateDialogState.Available -> AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(strings.updateAvailable) },
            text = { Text(strings.updateMessage) },
            confirmButton = { TextButton(onClick = ::startDownload) { Text(strings.updateNow) } },
            dismissButton = { TextButton(onClick = dismiss) { Text(strings.updateLater) } },
        )
        is UpdateDialogState.Downloading -> AlertDialog(
            // The download goes on in DownloadManager; the dialog stays until it ends.
            onDismissRequest = {},
            title = { Text(strings.updateAvailable) },
            text = {
                Column {
                    // With percent 42 the text ends in "42%" and the bar fills to 0.42.
                    Text(current.percent?.let { "${strings.updateDownloading} $it%" } ?: strings.updateDownloading)
                    Spacer(Modifier.height(12.dp))
                    val percent = current.percent
                    if (percent == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            confirmButton = {},
        )
        // The settings button leaves this state unchanged; only dismissing or the resume listener
        // moves on from it.
        UpdateDialogState.AwaitingInstallPermission -> AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(strings.updateAvailable) },
            text = { Text(strings.updateInstallPermission) },
            confirmButton = {
                TextButton(onClick = { AppUpdateInstaller.openInstallPermission(context) }) {
                    Text(strings.updateOpenSettings)
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text(strings.updateLater) } },
        )
        UpdateDialogState.Failed -> AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(strings.updateAvailable) },
            text = { Text(strings.updateDownloadFailed) },
            confirmButton = { TextButton(onClick = ::startDownload) { Text(strings.tryAgain) } },
            dismissButton = { TextButton(onClick = dismiss) { Text(strings.updateLater) } },
        )
    }
}

/** The installed version name; null when the package declares none. */
private fun installedVersion(context: Context): String? =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()

/**
 * Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); a missing part
 * counts as 0. With no installed version nothing is offered.
 */
private fun isNewerVersion(remote: String, installed: String?): Boolean {
    if (installed == null) return false
    // Example: remote "2.0.1" against installed "2.0" compares [2, 0, 1] with [2, 0], and the
    // third part, 1 against a padded 0, makes it newer. A non-numeric part such as "x" in "2.x"
    // reads as 0, and equal lists return false.
    val r = remote.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val i = installed.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (k in 0 until maxOf(r.size, i.size)) {
        val a = r.getOrElse(k) { 0 }
        val b = i.getOrElse(k) { 0 }
        if (a != b) return a > b
    }
    return false
}
