/*
 * Fetches a recipe someone published from the public API by its id and saves it as a new recipe of
 * the user's own. importRecipe trims and checks the id, decodes the response into PublicRecipeDTO,
 * converts it with toRecipe, marks it needsSync, upserts it and only then schedules a push. Each
 * stage wraps its failure in its own ImportError subclass, so callers can tell a bad id, a failed
 * fetch and a failed save apart. toRecipe always makes a fresh UUID, so importing the same remote
 * recipe twice gives two separate local recipes.
 */
package com.example.pullit.service

import com.example.pullit.data.local.RecipeDao
import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeLabels
import com.example.pullit.data.model.Step
import com.example.pullit.data.sync.AppSyncScheduler
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** Imports recipes that others published, by their remote id (recipe links). */
object PublicRecipeService {
    /**
     * matches() must cover the whole string, so ids must be 1 to 64 letters, digits, underscores
     * or hyphens; an empty id or "abc/def" is rejected, which keeps the id from adding path
     * segments to the request URL.
     */
    private val remoteIdPattern = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * Each subclass hands its cause to Exception, so the underlying error stays reachable through
     * cause; InvalidId has none.
     */
    sealed class ImportError(cause: Throwable? = null) : Exception(cause) {
        class InvalidId : ImportError()
        class FetchFailed(cause: Throwable) : ImportError(cause)
        class PersistenceFailed(cause: Throwable) : ImportError(cause)
    }

    /**
     * Fetches the public recipe [remoteId], saves it as the user's own recipe (queued for push)
     * and returns it.
     */
    suspend fun importRecipe(remoteId: String, recipeDao: RecipeDao): Recipe {
        // Trimming first means a pasted " abc123\n" is accepted as "abc123".
        val id = remoteId.trim()
        if (!id.matches(remoteIdPattern)) throw ImportError.InvalidId()
        val dto = try {
            // Errors from the request and from decoding the body into PublicRecipeDTO both surface
            // as FetchFailed.
            ApiClient.get<PublicRecipeDTO>("/api/v1/public/recipes/$id")
        } catch (error: Throwable) {
            throw ImportError.FetchFailed(error)
        }
        // The flagged copy is the one both stored and returned, so the caller sees the same
        // needsSync value as the database.
        val recipe = dto.toRecipe().copy(needsSync = true)
        try {
            recipeDao.upsert(recipe)
        } catch (error: Throwable) {
            throw ImportError.PersistenceFailed(error)
        }
        // Reached only after the upsert succeeded; a save failure throws above, so no push is
        // scheduled for it.
        AppSyncScheduler.enqueuePush()
        return recipe
    }
}

/** A published recipe as `/api/v1/public/recipes/{id}` returns it. */
@Serializable
data class PublicRecipeDTO(
    val id: String,
    val title: String,
    @SerialName("cover_image") val coverImage: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    val description: String? = null,
    @SerialName("cook_time") val cookTime: String? = null,
    val calories: String? = null,
    val servings: Int? = null,
    val ingredients: List<IngredientDTO>? = null,
    val steps: List<StepDTO>? = null,
    val nutrition: NutritionDTO? = null,
    val labels: LabelsDTO? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    @SerialName("gallery_urls") val galleryUrls: List<String>? = null,
) {
    /**
     * amount defaults to an empty string, so an ingredient sent without an amount still decodes.
     */
    @Serializable
    data class IngredientDTO(val name: String, val amount: String = "", val section: String? = null)

    /**
     * order has no default, so a step without it fails decoding and the import ends as
     * FetchFailed.
     */
    @Serializable
    data class StepDTO(
        val order: Int,
        val instruction: String,
        @SerialName("image_url") val imageUrl: String? = null,
    )

    /**
     * The API sends these as numbers; toRecipe turns each into a string.
     */
    @Serializable
    data class NutritionDTO(
        val calories: Double? = null,
        val protein: Double? = null,
        val fat: Double? = null,
        val carbs: Double? = null,
    )

    /**
     * A missing tags list becomes an empty list in toRecipe.
     */
    @Serializable
    data class LabelsDTO(
        val cuisine: String? = null,
        @SerialName("meal_type") val mealType: String? = null,
        val tags: List<String>? = null,
    )
}

/**
 * Converts a public recipe DTO into a local [Recipe], with its ingredients, steps, nutrition, labels and gallery stored as JSON.
 */
fun PublicRecipeDTO.toRecipe(): Recipe {
    // Uses ApiClient's shared Json instance, so the stored JSON columns follow the same settings
    // as API decoding.
    val json = ApiClient.json
    val ingredientList = (ingredients ?: emptyList()).map {
        Ingredient(name = it.name, amount = it.amount, section = it.section)
    }
    // Steps sent with orders 3, 1, 2 are stored as 1, 2, 3; sortedBy is stable, so steps with
    // equal order keep their API order.
    val sortedSteps = (steps ?: emptyList()).sortedBy { it.order }.map {
        Step(
            order = it.order,
            instruction = it.instruction,
            imageUrls = listOfNotNull(it.imageUrl)
        )
    }
    // Each missing value becomes an empty string; calories 250.0 with no protein gives "250.0" and
    // "".
    val nutritionValues = nutrition?.let {
        Nutrition(
            calories = it.calories?.toString() ?: "",
            protein = it.protein?.toString() ?: "",
            fat = it.fat?.toString() ?: "",
            carbs = it.carbs?.toString() ?: ""
        )
    }
    // With no labels object, labelsJson stays null rather than holding empty labels.
    val recipeLabels = labels?.let {
        RecipeLabels(cuisine = it.cuisine, mealType = it.mealType, tags = it.tags ?: emptyList())
    }
    // One timestamp so createdAt, updatedAt and addedAt are exactly equal.
    val now = System.currentTimeMillis()
    // servings falls back to 2, the cover URL fills both imageUrl and coverImagePath, and
    // galleryUrls of null stays null while an empty list becomes "[]".
    return Recipe(
        id = UUID.randomUUID().toString(),
        title = title,
        imageUrl = coverImage,
        videoUrl = videoUrl,
        desc = description,
        cookTime = cookTime,
        calories = calories,
        servings = servings ?: 2,
        nutritionJson = nutritionValues?.let { json.encodeToString(Nutrition.serializer(), nutritionValues) },
        ingredientsJson = json.encodeToString(ListSerializer(Ingredient.serializer()), ingredientList),
        stepsJson = json.encodeToString(ListSerializer(Step.serializer()), sortedSteps),
        sourceUrl = sourceUrl,
        labelsJson = recipeLabels?.let { json.encodeToString(RecipeLabels.serializer(), recipeLabels) },
        createdAt = now,
        updatedAt = now,
        coverImagePath = coverImage,
        galleryUrlsJson = galleryUrls?.let { JsonArray(it.map { url -> JsonPrimitive(url) }).toString() },
        addedAt = now
    )
}
