/*
 * Serializable body pairing a list of image strings with a language value.
 */
package com.example.pullit.service

import kotlinx.serialization.Serializable

@Serializable
data class MultiImageRequest(
    val images: List<String>,
    val language: String
)
