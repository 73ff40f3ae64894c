package com.example.pullit.data.sync

import com.example.pullit.data.model.CookingLog

/**
 * Returns the cooking log unchanged without uploading anything.
 */
internal object NoOpCookingLogPhotoUploader : CookingLogPhotoUploader {
    /**
     * Returns the same log instance, so userId and photo fields are ignored.
     */
    override suspend fun uploadFor(log: CookingLog, userId: String): CookingLog = log
}
