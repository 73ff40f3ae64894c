package com.example.pullit.service

import android.content.Context
import android.net.Uri
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.sync.AppSyncScheduler
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the `.pullitrecipe` file at [uri], chosen through the system open-document picker, saves
 * its recipes as new local recipes (marked needsSync by the codec) and pushes them. Embedded
 * images are written under filesDir so the push uploads them. Returns the number imported.
 */
suspend fun importRecipes(context: Context, uri: Uri): Int = withContext(Dispatchers.IO) {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IOException("Cannot read $uri")
    val imageDir = File(context.filesDir, "imported-images")
    val recipes = RecipePackageCodec.importRecipes(bytes) { data, name ->
        runCatching {
            imageDir.mkdirs()
            File(imageDir, "${UUID.randomUUID()}-$name.jpg").apply { writeBytes(data) }.absolutePath
        }.getOrNull()
    }
    AppDatabase.getInstance(context).recipeDao().upsertAll(recipes)
    AppSyncScheduler.enqueuePush()
    recipes.size
}
