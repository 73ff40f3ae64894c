/*
 * Converts recipes to and from a portable package. Export maps each Recipe into serializable file
 * models, embeds images as base64 taken from data URIs or from a caller-supplied resolver, and
 * writes one object or an array as UTF-8 JSON. Import checks the bytes: a leading "PK" goes to a
 * legacy ZIP path that copies recipes.json entries field by field; anything else is decoded as one
 * RecipeFile or an array and mapped back, with images handed to a caller-supplied writer. Both
 * import paths assign fresh UUIDs, stamp the current time and set needsSync.
 */
package com.example.pullit.service

import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeLabels
import com.example.pullit.data.model.Step
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Codec for Pullit's `.pullitrecipe` format — a single self-describing JSON file.
 *
 * [exportRecipes] produces a file containing all requested recipes.
 * [importRecipes] auto-detects the format: JSON text (new format), `PK` magic (legacy ZIP).
 */
object RecipePackageCodec {

    /**
     * Written into every exported RecipeFile; import decodes it but never branches on it.
     */
    const val PACKAGE_VERSION = 1

    /**
     * Json for the package itself. It ignores unknown keys so files with extra fields still
     * decode. It writes default-valued fields such as servings=2 and empty lists, and writes null
     * fields as explicit nulls instead of omitting them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = true
    }

    /**
     * Compact Json for the nested JSON strings held on Recipe fields (ingredients, steps,
     * nutrition, labels, gallery).
     */
    private val androidJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ── ISO 8601 date helpers ──────────────────────────────────────────

    private val isoFormatter get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // The getter builds a new SimpleDateFormat on every access, so no formatter instance is
        // shared between calls. UTC makes the literal 'Z' suffix accurate: epoch 0 formats as
        // 1970-01-01T00:00:00Z.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Precision is whole seconds, so 1500 ms formats with :01 and the milliseconds are lost on a
     * round trip.
     */
    private fun isoString(epochMillis: Long) = isoFormatter.format(Date(epochMillis))

    /**
     * Returns null for null, blank or unparseable input, and callers then fall back to the current
     * time.
     */
    private fun parseIso(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        // Patterns are tried in order and the first success wins. A value with fractional seconds
        // fails the first pattern at the '.' and is read by the second. A value ending in +02:00
        // is read by the third, which takes the offset from the text.
        for (fmt in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")) {
            // runCatching turns a ParseException into null so the loop moves on to the next
            // pattern.
            val result = runCatching { SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)?.time }.getOrNull()
            if (result != null) return result
        }
        return null
    }

    // ── String ↔ number helpers ────────────────────────────────────────

    /**
     * Converts a numeric value to a clean string: 0.0 → "", 250.0 → "250", 25.5 → "25.5".
     */
    private fun cleanStr(value: Double): String {
        // Zero and a missing value both become "", so a nutrition field of 0 cannot be told apart
        // from an empty one after import.
        if (value == 0.0) return ""
        return if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }

    /**
     * Parses the leading number from a free-form string.
     * "200 kcal" → 200.0, "2-3 min" → 2.0, "" → 0.0.
     */
    private fun parseNum(s: String?): Double {
        if (s.isNullOrBlank()) return 0.0
        // Takes the first match anywhere in the string, not only at its start: "approx 12.5 g"
        // gives 12.5. A comma decimal such as "12,5" gives 12.0.
        return Regex("-?\\d+(\\.\\d+)?").find(s)?.value?.toDoubleOrNull() ?: 0.0
    }

    // ── Base64 / image helpers ─────────────────────────────────────────

    private fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun decodeBase64(s: String?): ByteArray? {
        if (s.isNullOrBlank()) return null
        // substringAfter returns the whole string when "base64," is absent, so both full data URIs
        // and bare base64 are accepted. Characters outside the Base64 alphabet, including embedded
        // newlines, make decoding fail and yield null.
        val clean = s.substringAfter("base64,", s).trim()
        return runCatching { Base64.getDecoder().decode(clean) }.getOrNull()
    }

    /**
     * The MIME type is always image/jpeg, whatever format the bytes are.
     */
    private fun dataImageUri(base64: String) = "data:image/jpeg;base64,$base64"

    // ── Public API ────────────────────────────────────────────────────

    /**
     * Serializes one or more recipes into a `.pullitrecipe` JSON file.
     *
     * @param imageDataResolver Given a local image path, returns the raw image bytes, or null.
     */
    fun exportRecipes(
        recipes: List<Recipe>,
        imageDataResolver: (String) -> ByteArray? = { null },
    ): ByteArray {
        // A single timestamp is shared by every file in the batch.
        val now = isoString(System.currentTimeMillis())
        // Each recipe gets its own RecipeFile wrapper, so an array export is a list of the same
        // shape a single export writes.
        val files = recipes.map { recipe ->
            RecipeFile(
                version = PACKAGE_VERSION,
                exportedAt = now,
                recipe = toFileData(recipe, imageDataResolver),
            )
        }
        // Single recipe → export a bare object; multiple → export a JSON array
        val text = if (files.size == 1) json.encodeToString(files.first()) else json.encodeToString(files)
        return text.toByteArray(Charsets.UTF_8)
    }

    /**
     * Parses a `.pullitrecipe` file (JSON or legacy ZIP) and returns the imported [Recipe]s.
     *
     * @param imageWriter Persists image bytes for a recipe field. Returns the stored URI, or null.
     */
    fun importRecipes(
        bytes: ByteArray,
        imageWriter: (ByteArray, String) -> String? = { _, _ -> null },
    ): List<Recipe> {
        // Detect legacy ZIP by PK magic bytes
        if (bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            // Only the first two bytes are compared, and input shorter than 4 bytes always takes
            // the JSON path. The legacy path never calls imageWriter; image fields stay as the
            // stored strings.
            return importLegacyZip(bytes)
        }

        val text = String(bytes, Charsets.UTF_8).trim()
        // The first non-whitespace character chooses between array and single object; trim() above
        // makes leading whitespace harmless.
        return if (text.startsWith("[")) {
            // One malformed element fails the whole array, and the decoding cause is dropped
            // rather than attached.
            val files = runCatching { json.decodeFromString<List<RecipeFile>>(text) }
                .getOrNull() ?: throw InvalidRecipePackageException("Malformed .pullitrecipe array")
            files.map { toRecipe(it.recipe, imageWriter) }
        } else {
            val file = runCatching { json.decodeFromString<RecipeFile>(text) }
                .getOrNull() ?: throw InvalidRecipePackageException("Not a valid .pullitrecipe file")
            listOf(toRecipe(file.recipe, imageWriter))
        }
    }

    // ── Legacy ZIP import ─────────────────────────────────────────────

    private fun importLegacyZip(bytes: ByteArray): List<Recipe> {
        // The try covers only reading the archive. The elvis after it turns a null result, meaning
        // no recipes.json entry, into its own exception.
        val recipesJson = try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                var entry = zin.nextEntry
                var foundJson: String? = null
                // Every entry is walked and the others are skipped. If recipes.json occurs more
                // than once, the last copy wins.
                while (entry != null) {
                    if (entry.name == "recipes.json") foundJson = zin.readBytes().toString(Charsets.UTF_8)
                    zin.closeEntry()
                    entry = zin.nextEntry
                }
                foundJson
            }
        } catch (e: Exception) {
            throw InvalidRecipePackageException("Not a valid .pullitrecipe archive", e)
        } ?: throw InvalidRecipePackageException("Missing recipes.json in archive")

        // getOrElse keeps the parse error as the cause, unlike the JSON import path.
        val dtos = runCatching { androidJson.decodeFromString<List<LegacyRecipeDto>>(recipesJson) }
            .getOrElse { throw InvalidRecipePackageException("Malformed recipes.json", it) }

        val now = System.currentTimeMillis()
        return dtos.map { dto ->
            val createdAt = if (dto.createdAt > 0) dto.createdAt else now
            // Fields are copied across as stored, except that the DTO's id is replaced by a fresh
            // UUID, coverImagePath is forced to null and its addedAt is ignored. A createdAt of
            // zero or below is replaced by the import time.
            Recipe(
                id = UUID.randomUUID().toString(),
                title = dto.title,
                desc = dto.desc,
                ingredientsJson = dto.ingredientsJson,
                stepsJson = dto.stepsJson,
                imageUrl = dto.imageUrl,
                coverImagePath = null,
                galleryUrlsJson = dto.galleryUrlsJson,
                videoUrl = dto.videoUrl,
                cookTime = dto.cookTime,
                calories = dto.calories,
                servings = dto.servings,
                nutritionJson = dto.nutritionJson,
                labelsJson = dto.labelsJson,
                sourceUrl = dto.sourceUrl,
                transcription = dto.transcription,
                cookbookIdsJson = dto.cookbookIdsJson,
                createdAt = createdAt,
                addedAt = now,
                favorited = dto.favorited,
                needsSync = true,
                updatedAt = now,
            )
        }
    }

    // ── Recipe ↔ RecipeFileData mappers ──────────────────────────────

    private fun toFileData(
        recipe: Recipe,
        imageDataResolver: (String) -> ByteArray?,
    ): RecipeFileData {
        // Null or malformed nested JSON becomes an empty list, so bad nested data never makes
        // export fail.
        val ingredients = recipe.ingredientsJson
            ?.let { runCatching { androidJson.decodeFromString<List<Ingredient>>(it) }.getOrNull() }
            ?: emptyList()

        val steps = recipe.stepsJson
            ?.let { runCatching { androidJson.decodeFromString<List<Step>>(it) }.getOrNull() }
            ?: emptyList()

        // Nutrition and labels stay null when missing or malformed, and the whole block is then
        // written as null in the file.
        val parsedNutrition = recipe.nutritionJson
            ?.let { runCatching { androidJson.decodeFromString<Nutrition>(it) }.getOrNull() }

        val parsedLabels = recipe.labelsJson
            ?.let { runCatching { androidJson.decodeFromString<RecipeLabels>(it) }.getOrNull() }

        // A data URI that fails to decode is still offered to the resolver
        fun firstEmbeddedImage(vararg paths: String?): String? =
            paths.firstNotNullOfOrNull { path ->
                when {
                    path.isNullOrBlank() -> null
                    // Paths are tried in order and the first that yields bytes wins. For example,
                    // an unresolvable coverImagePath falls through to a data-URI imageUrl.
                    // Decoding and then re-encoding strips the data: prefix so only bare base64 is
                    // stored.
                    path.startsWith("data:image/") -> {
                        decodeBase64(path)?.let { encodeBase64(it) }
                            ?: imageDataResolver(path)?.let { encodeBase64(it) }
                    }
                    else -> {
                        imageDataResolver(path)?.let { encodeBase64(it) }
                    }
                }
            }

        // Unlike firstEmbeddedImage, a data URI that fails to decode is dropped and not passed to
        // the resolver. Each path gives at most one image, and order is kept.
        fun embeddedImages(paths: List<String>): List<String> =
            paths.mapNotNull { path ->
                when {
                    path.isBlank() -> null
                    path.startsWith("data:image/") -> {
                        decodeBase64(path)?.let { encodeBase64(it) }
                    }
                    else -> {
                        imageDataResolver(path)?.let { encodeBase64(it) }
                    }
                }
            }

        val galleryPaths = recipe.galleryUrlsJson
            ?.let { runCatching { androidJson.decodeFromString<List<String>>(it) }.getOrNull() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()

        // Each step exports only its first resolvable image, so extra step images are lost. A
        // createdAt of zero or below is written as the export time.
        return RecipeFileData(
            title = recipe.title,
            description = recipe.desc,
            cookTime = recipe.cookTime,
            servings = recipe.servings,
            nutrition = parsedNutrition?.let {
                // Free-form strings become numbers with their units dropped: "200 kcal" exports as
                // 200.0 and imports back as "200".
                RecipeFileNutrition(
                    calories = parseNum(it.calories),
                    protein = parseNum(it.protein),
                    fat = parseNum(it.fat),
                    carbs = parseNum(it.carbs),
                )
            },
            coverImage = firstEmbeddedImage(recipe.coverImagePath, recipe.imageUrl),
            galleryImages = embeddedImages(galleryPaths),
            ingredients = ingredients.map { RecipeFileIngredient(it.name, it.amount, it.section) },
            steps = steps.map { step ->
                RecipeFileStep(
                    order = step.order,
                    instruction = step.instruction,
                    image = firstEmbeddedImage(*step.imageUrls.toTypedArray()),
                )
            },
            labels = parsedLabels?.let { RecipeFileLabels(it.cuisine, it.mealType, it.tags) },
            sourceUrl = recipe.sourceUrl,
            createdAt = isoString(if (recipe.createdAt > 0) recipe.createdAt else System.currentTimeMillis()),
        )
    }

    private fun toRecipe(
        fileData: RecipeFileData,
        imageWriter: (ByteArray, String) -> String?,
    ): Recipe {
        // One timestamp serves as the createdAt fallback and as addedAt and updatedAt. Each image
        // is saved through imageWriter with a name hint; when the writer returns null, the image
        // is kept inline as a data URI. The !! on the image strings relies on decodeBase64
        // returning non-null only for non-blank input.
        val now = System.currentTimeMillis()

        // cleanStr reverses parseNum's numbers: 250.0 becomes "250" and 0.0 becomes "".
        val nutritionJson = fileData.nutrition?.let { n ->
            androidJson.encodeToString(
                Nutrition(
                    calories = cleanStr(n.calories),
                    protein = cleanStr(n.protein),
                    fat = cleanStr(n.fat),
                    carbs = cleanStr(n.carbs),
                )
            )
        }

        // Cover image: decode base64 → write to local storage → store URI
        val coverUri = decodeBase64(fileData.coverImage)?.let { bytes ->
            imageWriter(bytes, "cover") ?: dataImageUri(fileData.coverImage!!)
        }

        // Gallery images: decode each base64 → write to local storage → collect URIs
        val galleryUrls = fileData.galleryImages
            .mapIndexedNotNull { i, b64 ->
                decodeBase64(b64)?.let { bytes ->
                    imageWriter(bytes, "gallery-${i + 1}") ?: dataImageUri(b64)
                }
            }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let { androidJson.encodeToString(it) }

        // Gallery hints use the original list index, so a skipped undecodable entry leaves a gap
        // (gallery-1, gallery-3). distinct() merges identical URIs, and an empty result stores
        // null instead of "[]".
        val ingredients = fileData.ingredients.map { Ingredient(it.name, it.amount, it.section) }

        // The hint is built from the step's order, so two steps with the same order get the same
        // hint.
        val steps = fileData.steps.map { rStep ->
            val imgPath = decodeBase64(rStep.image)?.let { bytes ->
                imageWriter(bytes, "step-${rStep.order}") ?: dataImageUri(rStep.image!!)
            }
            // imageUrls holds zero or one entry.
            Step(
                order = rStep.order,
                instruction = rStep.instruction,
                imageUrls = listOfNotNull(imgPath),
            )
        }

        val labelsJson = fileData.labels?.let { l ->
            androidJson.encodeToString(RecipeLabels(l.cuisine, l.mealType, l.tags))
        }

        // The cover URI goes into both coverImagePath and imageUrl. Recipe fields not named here
        // take the Recipe constructor's defaults.
        return Recipe(
            id = UUID.randomUUID().toString(),
            title = fileData.title,
            desc = fileData.description,
            cookTime = fileData.cookTime,
            servings = fileData.servings,
            nutritionJson = nutritionJson,
            ingredientsJson = androidJson.encodeToString(ingredients),
            stepsJson = androidJson.encodeToString(steps),
            sourceUrl = fileData.sourceUrl,
            labelsJson = labelsJson,
            createdAt = parseIso(fileData.createdAt) ?: now,
            addedAt = now,
            coverImagePath = coverUri,
            imageUrl = coverUri,
            galleryUrlsJson = galleryUrls,
            needsSync = true,
            updatedAt = now,
        )
    }

    // ── Errors ────────────────────────────────────────────────────────

    class InvalidRecipePackageException(message: String, cause: Throwable? = null) :
        IllegalArgumentException(message, cause)

    // ── Internal serialization models ─────────────────────────────────

    @Serializable
    data class RecipeFile(
        val version: Int = PACKAGE_VERSION,
        val exportedAt: String,
        val recipe: RecipeFileData,
    )

    /**
     * title and createdAt have no defaults, so a file missing either fails to decode and import
     * throws. A missing servings becomes 2.
     */
    @Serializable
    data class RecipeFileData(
        val title: String,
        val description: String? = null,
        val cookTime: String? = null,
        val servings: Int = 2,
        val nutrition: RecipeFileNutrition? = null,
        val coverImage: String? = null,
        val galleryImages: List<String> = emptyList(),
        val ingredients: List<RecipeFileIngredient> = emptyList(),
        val steps: List<RecipeFileStep> = emptyList(),
        val labels: RecipeFileLabels? = null,
        val sourceUrl: String? = null,
        val createdAt: String,
    )

    /**
     * A missing amount becomes an empty string.
     */
    @Serializable
    data class RecipeFileIngredient(
        val name: String,
        val amount: String = "",
        val section: String? = null,
    )

    /**
     * order and instruction are required, and image holds bare base64 or a data URI.
     */
    @Serializable
    data class RecipeFileStep(
        val order: Int,
        val instruction: String,
        val image: String? = null,
    )

    @Serializable
    data class RecipeFileLabels(
        val cuisine: String? = null,
        val mealType: String? = null,
        val tags: List<String> = emptyList(),
    )

    /**
     * Absent nutrients default to 0.0, which import turns into "".
     */
    @Serializable
    data class RecipeFileNutrition(
        val calories: Double = 0.0,
        val protein: Double = 0.0,
        val fat: Double = 0.0,
        val carbs: Double = 0.0,
    )

    /**
     * id must be present to decode even though import discards it, and coverImagePath is decoded
     * but never used.
     */
    @Serializable
    private data class LegacyRecipeDto(
        val id: String,
        val title: String,
        val imageUrl: String? = null,
        val videoUrl: String? = null,
        val desc: String? = null,
        val cookTime: String? = null,
        val calories: String? = null,
        val servings: Int = 2,
        val nutritionJson: String? = null,
        val ingredientsJson: String? = null,
        val stepsJson: String? = null,
        val sourceUrl: String? = null,
        val transcription: String? = null,
        val labelsJson: String? = null,
        val createdAt: Long = 0L,
        val addedAt: Long = 0L,
        val favorited: Boolean = false,
        val cookbookIdsJson: String? = null,
        val coverImagePath: String? = null,
        val galleryUrlsJson: String? = null,
    )
}
