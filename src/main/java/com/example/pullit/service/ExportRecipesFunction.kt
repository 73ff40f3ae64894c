package com.example.pullit.service

import android.content.Context
import android.net.Uri
import com.example.pullit.data.local.AppDatabase
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes every recipe as one `.pullitrecipe` file to [uri], the document the user created through
 * the system create-document picker. Local images are embedded; remote ones are left out.
 * Returns the number of recipes written.
 */
suspend fun exportRecipes(context: Context, uri: Uri): Int = withContext(Dispatchers.IO) {
    val recipes = AppDatabase.getInstance(context).recipeDao().getAllList()
    val bytes = RecipePackageCodec.exportRecipes(recipes) { path ->
        if (ImageUploadService.isLocalImage(path)) ImageUploadService.readImageBytes(context, path) else null
    }
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        ?: throw IOException("Cannot write $uri")
    recipes.size
}
