package com.example.pullit.ui.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of the version check: the newest released version and the web host that serves its APK
 * (AppUpdateInstaller.apkUrl builds the download link from it).
 */
@Serializable
data class VersionResponse(
    val version: String,
    @SerialName("web_host") val webHost: String? = null,
)
