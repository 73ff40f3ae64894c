/*
 * Replaces local image paths in a recipe with uploaded URLs. uploadFor first takes coverImagePath,
 * then imageUrl, as the local cover, uploads its bytes and on success sets both fields to the
 * returned URL. It then decodes stepsJson and uploads all steps' local images in one batch,
 * rewriting only the steps that got a URL back. Read, decode and upload failures are swallowed,
 * leaving those fields unchanged.
 */
package com.example.pullit.service

import android.content.Context
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.Step
import com.example.pullit.data.sync.RecipeImageUploader
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Uploads a recipe's local cover and step images via [ImageUploadService] and returns
 * the recipe pointing at the uploaded URLs, or the unchanged recipe if nothing was uploaded.
 */
class RecipeImageUploaderImpl(private val context: Context) : RecipeImageUploader {
    /**
     * ignoreUnknownKeys lets stored step JSON with extra fields still decode; encodeDefaults
     * writes default-valued Step fields back out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun uploadFor(recipe: Recipe, userId: String): Recipe {
        var changed = false
        var coverImagePath = recipe.coverImagePath
        var imageUrl = recipe.imageUrl

        val localCover = listOf(recipe.coverImagePath, recipe.imageUrl)
            .firstOrNull { ImageUploadService.isLocalImage(it) }
        // If the file cannot be read, no cover upload is attempted.
        val coverBytes = localCover?.let { ImageUploadService.readImageBytes(context, it) }
        if (coverBytes != null) {
            // A failed upload leaves the cover fields on their local paths.
            runCatching { ImageUploadService.uploadCoverImage(recipe.id, userId, coverBytes) }
                .onSuccess { url ->
                    coverImagePath = url
                    imageUrl = url
                    changed = true
                }
        }

        var stepsJson = recipe.stepsJson
        // Malformed stepsJson decodes to null, which skips step uploads entirely.
        val steps = recipe.stepsJson?.let { raw ->
            runCatching { json.decodeFromString(ListSerializer(Step.serializer()), raw) }.getOrNull()
        }
        if (steps != null && steps.any { step -> step.imageUrls.any { ImageUploadService.isLocalImage(it) } }) {
            // One local image per step, keyed by step order
            val uploads = steps.mapNotNull { step ->
                val local = step.imageUrls.firstOrNull { ImageUploadService.isLocalImage(it) }
                val bytes = local?.let { ImageUploadService.readImageBytes(context, it) }
                // Unreadable images drop their step from the batch; only readable ones become
                // (order, bytes) pairs, such as (2, bytes) for step 2.
                bytes?.let { step.order to it }
            }
            // A failing batch counts as no uploads, so stepsJson stays as stored.
            val uploaded = runCatching { ImageUploadService.uploadStepImages(recipe.id, userId, uploads) }
                .getOrDefault(emptyMap())
            if (uploaded.isNotEmpty()) {
                val updated = steps.map { step ->
                    val url = uploaded[step.order]
                    if (url != null) {
                        // Uploaded image first, then the step's already remote images
                        step.copy(
                            imageUrls = (listOf(url) + step.imageUrls.filter { ImageUploadService.isRemote(it) })
                                .distinct()
                        )
                    } else {
                        step
                    }
                }
                stepsJson = json.encodeToString(ListSerializer(Step.serializer()), updated)
                changed = true
            }
        }

        return if (changed) {
            recipe.copy(imageUrl = imageUrl, stepsJson = stepsJson, coverImagePath = coverImagePath)
        } else {
            recipe
        }
    }
}
