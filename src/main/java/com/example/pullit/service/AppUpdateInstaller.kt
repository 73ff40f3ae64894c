/*
 * Downloads an update APK through the system DownloadManager and hands it to the package
 * installer. A caller enqueues a download, which returns its id and target file, then polls query
 * with that id until it reports success or failure. launchInstaller then opens the file, but only
 * once the user has let this app install packages; openInstallPermission sends them to that
 * setting. The URL and file name are built from the given host and version by the pure helpers.
 */
package com.example.pullit.service

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object AppUpdateInstaller {
    /**
     * Trims whitespace, a lowercase http or https prefix and trailing slashes, then always uses
     * https, so a host given with either scheme or none ends up at the same URL.
     */
    fun apkUrl(webHost: String): String {
        val host = webHost.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
        return "https://$host/download/android"
    }

    fun apkFileName(version: String): String {
        // Each run of characters other than letters, digits, dot, underscore and hyphen becomes
        // one underscore, so "1.2 beta/3" gives pullit-1.2_beta_3-release.apk; a blank version
        // becomes latest.
        val safeVersion = version.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").ifBlank { "latest" }
        return "pullit-$safeVersion-release.apk"
    }

    fun downloadPercent(downloadedBytes: Long, totalBytes: Long): Int? {
        // An unknown or zero total yields null rather than dividing by zero; 512 of 2048 bytes
        // gives 25, and the clamp caps any overshoot at 100.
        if (totalBytes <= 0) return null
        return ((downloadedBytes * 100) / totalBytes).coerceIn(0, 100).toInt()
    }

    fun enqueue(context: Context, webHost: String, version: String): AppUpdateDownload {
        // Uses the app-specific external Downloads directory; a null directory throws
        // IllegalArgumentException with this message.
        val downloadsDir = requireNotNull(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)) {
            "External downloads directory is unavailable"
        }.also { it.mkdirs() }
        val destination = File(downloadsDir, apkFileName(version))
        // Clears a file left by an earlier download of the same version before the new one targets
        // this exact path.
        if (destination.exists()) destination.delete()

        val request = DownloadManager.Request(Uri.parse(apkUrl(webHost)))
            .setTitle("Pullit $version")
            .setDescription("Downloading update")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(destination))

        val manager = context.getSystemService(DownloadManager::class.java)!!
        // query needs the returned id later, and launchInstaller opens the returned file once the
        // status is Successful.
        return AppUpdateDownload(id = manager.enqueue(request), file = destination)
    }

    fun query(context: Context, downloadId: Long): AppUpdateDownloadStatus {
        val manager = context.getSystemService(DownloadManager::class.java)!!
        manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (!cursor.moveToFirst()) return AppUpdateDownloadStatus.Failed(DownloadManager.ERROR_UNKNOWN)

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Pending, running and paused statuses all fall to the else branch as progress; the
            // reason column is read only for failures.
            return when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> AppUpdateDownloadStatus.Successful
                DownloadManager.STATUS_FAILED ->
                    AppUpdateDownloadStatus.Failed(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)))
                else -> AppUpdateDownloadStatus.Downloading(downloadPercent(downloaded, total))
            }
        }
    }

    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(context: Context) {
        // Opens the system screen where the user lets this package install apps; a context that is
        // not an Activity needs NEW_TASK to start it.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun launchInstaller(context: Context, apkFile: File): Boolean {
        // Returns false and starts nothing when the file is missing or the permission is not
        // granted, so the caller can route the user to openInstallPermission.
        if (!apkFile.isFile || !canRequestPackageInstalls(context)) return false

        // This authority must match a FileProvider declared for the app, with the file inside one
        // of its configured paths, or getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val apkUri = FileProvider.getUriForFile(context, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Gives the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return true
    }
}
