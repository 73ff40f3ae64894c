/*
 * Serializable cookbook share record mapped to snake_case JSON keys.
 */
package com.example.pullit.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing is_active field decodes as true.
 */
@Serializable
data class SupabaseSharedCookbookShare(
    @SerialName("cookbook_id") val cookbookId: String,
    @SerialName("is_active") val isActive: Boolean = true
)
