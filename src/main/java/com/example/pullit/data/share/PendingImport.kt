package com.example.pullit.data.share

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An item received for import, identified by [id] and described by its [kind] and [payload].
 */
@Serializable
data class PendingImport(
    val id: String = UUID.randomUUID().toString(),
    val kind: Kind,
    val payload: String,
    val receivedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Constants serialize by name, so renaming one breaks decoding of already serialized imports.
     */
    enum class Kind { URL, TEXT, IMAGE, SHARED_COOKBOOK }
}
