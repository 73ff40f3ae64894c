package com.example.pullit.service

import com.example.pullit.auth.SupabaseManager
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.coroutines.delay

object SupabaseStorageUploader {
    private const val BUCKET = "recipe-images"
    
    /**
     * Uploads bytes to Supabase Storage with retry logic.
     * @return A public URL for the uploaded image.
     */
    suspend fun upload(data: ByteArray, path: String, contentType: String = "image/jpeg", attempts: Int = 3): String {
        var lastError: Throwable? = null
        
        // Returning from inside the repeat lambda exits upload on the first success, so later
        // attempts never run.
        repeat(attempts) { attempt ->
            try {
                val bucket = SupabaseManager.client.storage.from(BUCKET)
                bucket.upload(path, data) {
                    // Upsert lets a retry or re-upload to the same path replace the existing
                    // object.
                    upsert = true
                    this.contentType = ContentType.parse(contentType)
                }
                
                return bucket.publicUrl(path)
            } catch (e: Throwable) {
                lastError = e
                System.err.println("[SupabaseUpload] FAIL attempt=$attempt path=$path error=${e.message}")
                if (attempt < attempts - 1) {
                    // Linear backoff: with 3 attempts it waits 1000 ms, then 2000 ms, and skips
                    // the wait after the final failure.
                    delay(1000L * (attempt + 1))
                }
            }
        }
        
        // Reached only when every attempt threw; with attempts of zero or less, lastError stays
        // null.
        throw IllegalStateException("Storage upload failed: ${lastError?.message}", lastError)
    }
}
