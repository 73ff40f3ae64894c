package com.example.pullit.service

import android.util.Base64
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.sync.CookingLogPhotoUploader
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Decodes up to three staged Base64 JPEGs on a [CookingLog] and uploads them to
 * Supabase Storage, returning the log copy whose `photoPathsJson` carries the new
 * remote paths and whose staged photos are cleared once all of them are up. Paths are
 * `<lowercased userId>/<recipeId>/cooking-log-<logId>-<index>.jpg`.
 */
class CookingLogPhotoUploaderImpl : CookingLogPhotoUploader {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override suspend fun uploadFor(log: CookingLog, userId: String): CookingLog {
        // Unparseable staged JSON counts as no staged photos, so the log comes back unchanged.
        val staged = log.localPhotosJson
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            .orEmpty()
        if (staged.isEmpty()) return log

        val alreadyUploaded = log.photoPathsJson
            ?.let { runCatching { json.decodeFromString<List<String>>(it) }.getOrNull() }
            .orEmpty()

        // Failed uploads are skipped; only successful remote paths are kept.
        val uploaded = staged.take(3).mapIndexedNotNull { index, base64 ->
            runCatching {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // The path comes from the staged position, so a retry of the same log and index
                // targets the same remote path.
                val remotePath = "${userId.lowercase()}/${log.recipeId}/cooking-log-${log.id}-$index.jpg"
                SupabaseStorageUploader.upload(bytes, remotePath)
            }.getOrNull()
        }
        // When every upload fails, the staged photos stay on the log so a later call can retry
        // them.
        if (uploaded.isEmpty()) {
            return log
        }

        // Existing paths come first; distinct drops a repeat when a retry yields a path already
        // recorded.
        val merged = (alreadyUploaded + uploaded).distinct()
        return log.copy(
            photoPathsJson = json.encodeToString<List<String>>(merged),
            // When some uploads failed, every staged photo stays, so a retry keeps each photo's
            // index and so its remote path.
            localPhotosJson = if (uploaded.size < staged.take(3).size) log.localPhotosJson else null,
            updatedAt = System.currentTimeMillis(),
        )
    }
}
