/*
 * Pairs a download id with the file the update APK is written to.
 */
package com.example.pullit.service

import java.io.File

data class AppUpdateDownload(
    val id: Long,
    val file: File,
)
