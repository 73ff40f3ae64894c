/*
 * Converts between the app's local models (recipes, cookbooks, meal plan items, grocery items,
 * cooking logs) and their Supabase row types, in both directions. Inbound converters turn ISO-8601
 * text into epoch millis through parseSupabaseDate. When a date is missing or can't be read, they
 * fall back to the current time or to 0. Outbound converters parse locally stored JSON strings
 * back into JsonElement values or string lists, and write every timestamp as UTC text with
 * milliseconds. Recipe steps get extra work: per-step image paths from the row are folded into
 * each step's image list on the way in, and the first web image of each step is pulled out into a
 * map on the way out.
 */
package com.example.pullit.data.sync

import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.GroceryItem
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.Step

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One lenient codec used for every parse and encode here: unknown keys are ignored, and
 * default-valued properties are still written when steps are encoded.
 */
private val syncJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * A new instance is built per call because SimpleDateFormat holds mutable parse state. The literal
 * 'Z' suffix is only correct because the zone is forced to UTC; for example, 0L formats as
 * 1970-01-01T00:00:00.000Z.
 */
private fun iso8601Formatter(): SimpleDateFormat {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter
}

/**
 * Every outbound timestamp goes through here, so it always carries exactly three fractional digits
 * and a trailing Z.
 */
fun formatSupabaseDate(epochMillis: Long): String =
    iso8601Formatter().format(Date(epochMillis))

/**
 * No time zone is set, so days are read and written in the JVM default zone, unlike the UTC
 * timestamp formatter.
 */
private fun syncDayFormatter(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * Null stays null; otherwise only the calendar day is kept and the time of day is dropped.
 */
private fun formatSupabaseDay(epochMillis: Long?): String? =
    epochMillis?.let { syncDayFormatter().format(Date(it)) }

/**
 * Blank or unparseable text yields null instead of throwing; a parsed day is midnight in the
 * default zone, as epoch millis.
 */
private fun parseSupabaseDay(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching { syncDayFormatter().parse(raw)?.time }.getOrNull()
}

/**
 * Matches a dot and the run of digits after it, which the replace below normalizes.
 */
private val fractionalSeconds = Regex("""\.(\d+)""")

/**
 * Each candidate is tried against every pattern in order, and the first success wins. A date-time
 * with a space instead of 'T' gets a second candidate with the 'T' restored. Input matching no
 * pattern, or blank input, yields null. Fractional seconds are cut or padded to three digits first,
 * since SimpleDateFormat reads all of them as a count of milliseconds (Postgres sends microseconds).
 */
fun parseSupabaseDate(input: String?): Long? {
    if (input.isNullOrBlank()) return null
    // For example, ".123456" becomes ".123" and ".5" becomes ".500", so the SSS field always holds
    // real milliseconds.
    val raw = input.replace(fractionalSeconds) { "." + it.groupValues[1].take(3).padEnd(3, '0') }
    val candidates = buildList {
        add(raw)
        if (' ' in raw) add(raw.replaceFirst(' ', 'T'))
    }
    // The literal-'Z' forms come first. XXX accepts offsets written like +02:00, and X accepts
    // short ones like +02. Each form is tried with and without milliseconds.
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
    )
    for (candidate in candidates) {
        for (pattern in patterns) {
            // A mismatch throws ParseException, which is swallowed here so that the next pattern
            // is tried.
            val parsed = runCatching {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                formatter.parse(candidate)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
    }
    return null
}

/**
 * Null, blank or malformed JSON text all become null, so a corrupt local column is sent as null
 * rather than failing the whole conversion.
 */
private fun String?.toJsonElementOrNull(): JsonElement? {
    if (this == null || this.isBlank()) return null
    return runCatching { syncJson.parseToJsonElement(this) }.getOrNull()
}

/**
 * Writes the element back as compact JSON text.
 */
private fun JsonElement?.toJsonStringOrNull(): String? = this?.toString()

/**
 * A quoted string is kept even when empty; an unquoted primitive keeps its text unless that text
 * is blank.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (isString) content else content.ifBlank { null }

/**
 * Returns null when the text isn't JSON or isn't an array. Items that aren't primitives are
 * dropped: ["a", 1, {}] gives ["a", "1"].
 */
private fun String.parseStringArrayOrNull(): List<String>? {
    val element = runCatching { syncJson.parseToJsonElement(this) }.getOrNull() ?: return null
    val array = element as? JsonArray ?: return null
    return array.mapNotNull { item ->
        val primitive = item as? JsonPrimitive ?: return@mapNotNull null
        primitive.contentOrNullSafe()
    }
}

/**
 * A non-array gives an empty list. Entries that aren't objects, or that lack a usable order, are
 * skipped rather than failing the whole list.
 */
private fun parseSteps(element: JsonElement?): List<Step> {
    val array = element as? JsonArray ?: return emptyList()
    val steps = ArrayList<Step>()
    array.forEach { raw ->
        val obj = raw as? JsonObject ?: return@forEach
        // The order may be a number or a quoted number, so both 3 and "3" give 3, while "three"
        // drops the step.
        val order = (obj["order"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return@forEach
        val instruction = (obj["instruction"] as? JsonPrimitive)?.content ?: ""
        // Entries from imageUrls come first, then a non-blank imagePath (or image_path) is
        // appended; distinct() below keeps the first occurrence of each duplicate.
        val imageUrls = buildList {
            (obj["imageUrls"] as? JsonArray)?.forEach { el ->
                val v = (el as? JsonPrimitive)?.content
                if (v != null) add(v)
            }
            (obj["imagePath"] ?: obj["image_path"])?.let { el ->
                val v = (el as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
                if (v != null) add(v)
            }
        }
        steps.add(Step(order, instruction, imageUrls.distinct()))
    }
    return steps
}

/**
 * Missing fields get defaults: servings 2, favorited false, createdAt and addedAt the current
 * time, and updatedAt 0.
 */
fun SupabaseRecipe.toRecipe(): Recipe {
    // A null list stays null, while an empty list becomes "[]".
    val galleryJson = galleryUrls?.let { urls ->
        JsonArray(urls.map { JsonPrimitive(it) }).toString()
    }
    val stepsData = parseSteps(steps)
    // With no readable steps and no step image map, the raw steps JSON is kept untouched,
    // including null or non-array values.
    val mergedStepsJson = if (stepsData.isEmpty() && stepImagePaths.isNullOrEmpty()) {
        steps.toJsonStringOrNull()
    } else {
        // Fold the per-step image map into each step's image list
        val mergedSteps = stepsData.map { step ->
            val legacy = stepImagePaths?.get(step.order.toString())
            if (legacy != null && legacy !in step.imageUrls) {
                step.copy(imageUrls = (listOf(legacy) + step.imageUrls).distinct())
            } else {
                step
            }
        }
        // If encoding fails, the raw steps JSON is stored instead, so step data isn't lost.
        runCatching {
            syncJson.encodeToString(ListSerializer(Step.serializer()), mergedSteps)
        }.getOrNull() ?: steps.toJsonStringOrNull()
    }
    return Recipe(
        id = id,
        title = title,
        imageUrl = imageUrl,
        videoUrl = videoUrl,
        desc = description,
        cookTime = cookTime,
        calories = calories,
        servings = servings ?: 2,
        nutritionJson = nutrition.toJsonStringOrNull(),
        ingredientsJson = ingredients.toJsonStringOrNull(),
        stepsJson = mergedStepsJson,
        sourceUrl = sourceUrl,
        transcription = transcription,
        labelsJson = labels.toJsonStringOrNull(),
        createdAt = parseSupabaseDate(createdAt) ?: System.currentTimeMillis(),
        addedAt = parseSupabaseDate(addedAt) ?: System.currentTimeMillis(),
        favorited = favorited ?: false,
        null,
        coverImagePath = coverImagePath,
        galleryUrlsJson = galleryJson,
        originalText = originalText,
        originalImagePath = originalImagePath,
        originalImagePathsJson = originalImagePaths?.takeIf { it.isNotEmpty() }?.let { paths ->
            JsonArray(paths.map { JsonPrimitive(it) }).toString()
        },
        groupId = groupId,
        ownerUserId = userId,
        forkedFromRecipeId = forkedFromRecipeId,
        updatedAt = parseSupabaseDate(updatedAt) ?: 0L
    )
}

/**
 * An updatedAt of 0 or less is replaced by the current time, so the outgoing row always carries a
 * timestamp.
 */
fun Recipe.toSupabase(userId: String): SupabaseRecipe {
    // Malformed gallery JSON sends null galleryUrls rather than raising an error.
    val urls = galleryUrlsJson?.parseStringArrayOrNull()
    val effectiveUpdatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
    // First web URL of each step, keyed by step order
    val stepImagePaths = stepsJson
        ?.let { raw -> parseSteps(runCatching { syncJson.parseToJsonElement(raw) }.getOrNull()) }
        ?.mapNotNull { step ->
            step.imageUrls.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }
                ?.let { step.order.toString() to it }
        }
        ?.toMap()
        ?.takeIf { it.isNotEmpty() }
    // An empty list is sent as null, matching toRecipe, which stores null for an empty list.
    val originalPaths = originalImagePathsJson
        ?.parseStringArrayOrNull()
        ?.takeIf { it.isNotEmpty() }
    return SupabaseRecipe(
        id = id,
        userId = userId,
        groupId = groupId,
        title = title,
        imageUrl = imageUrl,
        videoUrl = videoUrl,
        description = desc,
        cookTime = cookTime,
        calories = calories,
        servings = servings,
        nutrition = nutritionJson.toJsonElementOrNull(),
        ingredients = ingredientsJson.toJsonElementOrNull(),
        steps = stepsJson.toJsonElementOrNull(),
        sourceUrl = sourceUrl,
        transcription = transcription,
        labels = labelsJson.toJsonElementOrNull(),
        coverImagePath = coverImagePath,
        stepImagePaths = stepImagePaths,
        galleryUrls = urls,
        originalText = originalText,
        originalImagePath = originalImagePath,
        originalImagePaths = originalPaths,
        forkedFromRecipeId = forkedFromRecipeId,
        favorited = favorited,
        createdAt = formatSupabaseDate(createdAt),
        addedAt = formatSupabaseDate(addedAt),
        updatedAt = formatSupabaseDate(effectiveUpdatedAt)
    )
}

/**
 * A missing updatedAt becomes 0, and sortOrder always starts at 0.
 */
fun SupabaseCookbook.toCookbook(): Cookbook = Cookbook(
    id = id,
    title = title,
    null,
    tagsJson = JsonArray(tags.map { JsonPrimitive(it) }).toString(),
    ownerUserId = userId,
    sortOrder = 0,
    updatedAt = parseSupabaseDate(updatedAt) ?: 0L
)

/**
 * Both createdAt and updatedAt come from the same effective update time. Unreadable tags JSON
 * sends an empty tag list.
 */
fun Cookbook.toSupabase(userId: String): SupabaseCookbook {
    val tags = tagsJson?.parseStringArrayOrNull().orEmpty()
    val effectiveUpdatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
    return SupabaseCookbook(
        id = id,
        userId = userId,
        title = title,
        tags = tags,
        createdAt = formatSupabaseDate(effectiveUpdatedAt),
        updatedAt = formatSupabaseDate(effectiveUpdatedAt)
    )
}

/**
 * Returns null when the row has neither a non-blank recipe ID nor a note that is non-empty after
 * trimming. Servings default to 1, and the date is read as a local day.
 */
fun SupabaseMealPlanItem.toMealPlanItem(): MealPlanItem? {
    val recipeId = recipeId?.takeIf { it.isNotBlank() }
    val note = note?.trim()?.takeIf { it.isNotEmpty() }
    if (recipeId == null && note == null) return null
    return MealPlanItem(
        id = id,
        recipeId = recipeId,
        note = note,
        servings = servings ?: 1,
        addedAt = parseSupabaseDate(addedAt) ?: System.currentTimeMillis(),
        date = parseSupabaseDay(date),
        mealType = mealType,
        groupId = groupId,
        createdByUserId = createdByUserId,
        updatedAt = parseSupabaseDate(updatedAt) ?: 0L
    )
}

/**
 * Personal items (groupId null) are owned by the caller and sent with null createdByUserId and
 * updatedAt. Group items keep their creator, falling back to the caller, and carry an updatedAt.
 */
fun MealPlanItem.toSupabase(userId: String): SupabaseMealPlanItem {
    val effectiveUpdatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
    return SupabaseMealPlanItem(
        id = id,
        userId = if (groupId == null) userId else createdByUserId ?: userId,
        recipeId = recipeId?.takeIf { it.isNotBlank() },
        note = normalizedNote,
        servings = servings,
        addedAt = formatSupabaseDate(addedAt),
        date = formatSupabaseDay(date),
        mealType = mealType,
        groupId = groupId,
        createdByUserId = if (groupId == null) null else createdByUserId ?: userId,
        updatedAt = if (groupId == null) null else formatSupabaseDate(effectiveUpdatedAt)
    )
}

/**
 * The row's recipe list is stored as a JSON string array. No update time is read from the row, so
 * updatedAt is always 0.
 */
fun SupabaseGroceryItem.toGroceryItem(): GroceryItem = GroceryItem(
    id = id,
    name = name,
    amount = amount,
    checked = checked,
    category = category,
    fromRecipesJson = JsonArray(fromRecipes.map { JsonPrimitive(it) }).toString(),
    groupId = groupId,
    createdByUserId = createdByUserId,
    updatedAt = 0L
)

/**
 * Uses the same owner rule as meal plan items; unreadable fromRecipesJson sends an empty list.
 */
fun GroceryItem.toSupabase(userId: String): SupabaseGroceryItem {
    val recipes = fromRecipesJson?.parseStringArrayOrNull().orEmpty()
    return SupabaseGroceryItem(
        id = id,
        userId = if (groupId == null) userId else createdByUserId ?: userId,
        name = name,
        amount = amount,
        checked = checked,
        category = category,
        fromRecipes = recipes,
        groupId = groupId,
        createdByUserId = if (groupId == null) null else createdByUserId ?: userId
    )
}

/**
 * A missing or unreadable cookedAt becomes the current time, and updatedAt becomes 0.
 */
fun SupabaseCookingLog.toCookingLog(): CookingLog = CookingLog(
    id = id,
    userId = userId,
    recipeId = recipeId,
    note = note,
    nextReminder = nextReminder,
    ratingRaw = rating,
    actualMinutes = actualDurationMinutes,
    actualServings = actualServings,
    cookedAt = parseSupabaseDate(cookedAt) ?: System.currentTimeMillis(),
    photoPathsJson = JsonArray(photoPaths.map { JsonPrimitive(it) }).toString(),
    updatedAt = parseSupabaseDate(updatedAt) ?: 0L
)

/**
 * The log's own userId wins over the argument; the caller's ID is used only when that field is
 * null.
 */
fun CookingLog.toSupabase(userId: String): SupabaseCookingLog {
    val photos = photoPathsJson?.parseStringArrayOrNull().orEmpty()
    val effectiveUpdatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis()
    return SupabaseCookingLog(
        id = id,
        userId = this.userId ?: userId,
        recipeId = recipeId,
        cookedAt = formatSupabaseDate(cookedAt),
        rating = ratingRaw,
        note = note,
        nextReminder = nextReminder,
        actualDurationMinutes = actualMinutes,
        actualServings = actualServings,
        photoPaths = photos,
        updatedAt = formatSupabaseDate(effectiveUpdatedAt)
    )
}

/** 按 cookbookId 分组的中间表结果 */
fun List<SupabaseCookbookRecipe>.toJoinMap(): Map<String, List<String>> {
    // Insertion order is kept, so cookbooks appear in the order first seen and recipe IDs in row
    // order. Duplicate rows stay as duplicates: (c1,r1), (c2,r2), (c1,r3) gives c1 → [r1, r3] and
    // c2 → [r2].
    val map = linkedMapOf<String, MutableList<String>>()
    forEach {
        map.getOrPut(it.cookbookId) { mutableListOf() }.add(it.recipeId)
    }
    return map
}
