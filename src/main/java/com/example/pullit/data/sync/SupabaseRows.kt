package com.example.pullit.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Rows of the Supabase tables the sync reads and writes, one class per table. Every optional
 * column has a default, so a row that lacks a column still decodes.
 */

/** Table `recipes`. nutrition, ingredients, steps and labels are stored as JSON. */
@Serializable
data class SupabaseRecipe(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    val title: String,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    val description: String? = null,
    @SerialName("cook_time") val cookTime: String? = null,
    val calories: String? = null,
    val servings: Int? = null,
    val nutrition: JsonElement? = null,
    val ingredients: JsonElement? = null,
    val steps: JsonElement? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    val transcription: String? = null,
    val labels: JsonElement? = null,
    @SerialName("cover_image_path") val coverImagePath: String? = null,
    /** Step order (as text) to that step's first uploaded image URL. */
    @SerialName("step_image_paths") val stepImagePaths: Map<String, String>? = null,
    @SerialName("gallery_urls") val galleryUrls: List<String>? = null,
    @SerialName("original_text") val originalText: String? = null,
    @SerialName("original_image_path") val originalImagePath: String? = null,
    @SerialName("original_image_paths") val originalImagePaths: List<String>? = null,
    @SerialName("forked_from_recipe_id") val forkedFromRecipeId: String? = null,
    val favorited: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)

/** Table `cookbooks`. Its recipes are the rows of `cookbook_recipes`. */
@Serializable
data class SupabaseCookbook(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    val title: String,
    val tags: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)

/** Table `cookbook_recipes`: one row per recipe in a cookbook. */
@Serializable
data class SupabaseCookbookRecipe(
    @SerialName("cookbook_id") val cookbookId: String,
    @SerialName("recipe_id") val recipeId: String,
)

/** Table `meal_plan_items`. date is a day (yyyy-MM-dd); the other times are ISO 8601. */
@Serializable
data class SupabaseMealPlanItem(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("recipe_id") val recipeId: String? = null,
    val note: String? = null,
    val servings: Int? = null,
    @SerialName("added_at") val addedAt: String? = null,
    val date: String? = null,
    @SerialName("meal_type") val mealType: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("created_by_user_id") val createdByUserId: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)

/** Table `grocery_items`. */
@Serializable
data class SupabaseGroceryItem(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    val name: String,
    val amount: String = "",
    val checked: Boolean = false,
    val category: String? = null,
    @SerialName("from_recipes") val fromRecipes: List<String> = emptyList(),
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("created_by_user_id") val createdByUserId: String? = null,
)

/** Table `cooking_logs`. photo_paths hold the uploaded photos' URLs. */
@Serializable
data class SupabaseCookingLog(
    val id: String,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("recipe_id") val recipeId: String,
    @SerialName("cooked_at") val cookedAt: String? = null,
    val rating: String? = null,
    val note: String? = null,
    @SerialName("next_reminder") val nextReminder: String? = null,
    @SerialName("actual_duration_minutes") val actualDurationMinutes: Int? = null,
    @SerialName("actual_servings") val actualServings: Int? = null,
    @SerialName("photo_paths") val photoPaths: List<String> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null,
)
