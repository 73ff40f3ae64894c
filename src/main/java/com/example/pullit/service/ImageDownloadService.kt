/*
 * Shrinks image bytes for upload by re-encoding them as JPEG through Android's Bitmap, giving up
 * quality before resolution.
 */
package com.example.pullit.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Image byte helpers for uploads. */
object ImageDownloadService {
    /**
     * Returns [bytes] unchanged when they fit in [maxBytes]; otherwise re-encodes them as JPEG,
     * lowering the quality and then halving the size until they fit. Bytes that don't decode as an
     * image are returned unchanged.
     */
    fun compress(bytes: ByteArray, maxBytes: Int): ByteArray {
        if (bytes.size <= maxBytes) return bytes
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        var best = bytes
        while (true) {
            for (quality in intArrayOf(85, 70, 55, 40)) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                best = out.toByteArray()
                if (best.size <= maxBytes) return best
            }
            // Each pass tries all four qualities first. When a side is under 64 px, the last
            // quality-40 bytes are returned even if they are still over maxBytes. For example, a
            // 4000×3000 photo still too big at quality 40 is retried at 2000×1500.
            if (bitmap.width < 64 || bitmap.height < 64) return best
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        }
    }
}
