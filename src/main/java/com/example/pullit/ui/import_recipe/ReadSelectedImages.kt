/*
 * Reads each chosen image URI fully into memory on the calling dispatcher. It then publishes the
 * list, and its first entry, to Compose state on the main thread.
 */
package com.example.pullit.ui.import_recipe

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlin.io.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readSelectedImages(
    capped: List<Uri>,
    context: Context,
    selectedImagesBytes: MutableState<List<ByteArray>>,
    selectedImageBytes: MutableState<ByteArray?>,
) {
    // Images that cannot be opened or read are skipped
    val bytes = capped.mapNotNull { uri ->
        runCatching {
            // use closes the stream once readBytes has loaded the whole image.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
    // Both states are written together on the main dispatcher; an empty result sets the
    // single-image state to null.
    withContext(Dispatchers.Main) {
        selectedImagesBytes.value = bytes
        selectedImageBytes.value = bytes.firstOrNull()
    }
}
