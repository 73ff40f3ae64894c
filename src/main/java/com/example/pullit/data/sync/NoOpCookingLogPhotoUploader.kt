package com.example.pullit.data.sync

import com.example.pullit.data.model.CookingLog

/**
 * Returns the cooking log unchanged without uploading anything.
 */
internal object NoOpCookingLogPhotoUploader : CookingLogPhotoUploader {
    /**
     * Returns the same log instance, so fileName and photo fields are ignored.
     */
    override suspend fun uploadFor(log: CookingLog, fileName: String): CookingLog = log
}
