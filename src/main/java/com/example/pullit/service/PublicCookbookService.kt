/*
 * Lists the official public cookbooks and imports one by code over HTTP, using ApiClient's base
 * URL, common headers, timeouts and JSON settings. Both requests run on the IO dispatcher and open
 * a fresh HttpURLConnection, which is disconnected in finally. Any status outside 200..299 becomes
 * the error built by classifyHttpError from the error body. Errors are mapped to ApiError: an
 * ApiError passes through, IOException becomes NetworkError and anything else becomes
 * DecodingError. importCookbook normalizes the code with extractImportCode before sending, and
 * calls AppSyncScheduler.pullNow only after the import succeeds.
 */
package com.example.pullit.service

import com.example.pullit.data.sync.AppSyncScheduler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

object PublicCookbookService {
    suspend fun officialCookbooks(): List<PublicCookbookPreviewDTO> = withContext(Dispatchers.IO) {
        val connection = URL("${ApiClient.BASE_URL}/api/cookbooks/public/official").openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("Content-Type", "application/json")
                ApiClient.applyCommonHeaders(this)
                connectTimeout = ApiClient.TIMEOUT_MS
                readTimeout = ApiClient.TIMEOUT_MS
            }

            val code = connection.responseCode
            if (code !in 200..299) {
                // Reading the error body is guarded so that a failure while reading it still ends
                // in the status-based error, with a null body text.
                val errorText = try {
                    connection.errorStream?.bufferedReader()?.readText()
                } catch (_: Exception) {
                    null
                }
                throw classifyHttpError(code, errorText)
            }
            val text = connection.inputStream.bufferedReader().readText()
            ApiClient.json.decodeFromString(ListSerializer(PublicCookbookPreviewDTO.serializer()), text)
        } catch (error: ApiError) {
            throw error
        } catch (error: IOException) {
            throw ApiError.NetworkError(error)
        } catch (error: Exception) {
            // Any other exception, such as a JSON decoding failure from decodeFromString, ends up
            // here.
            throw ApiError.DecodingError(error)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun importCookbook(
        code: String,
        mode: PublicCookbookImportMode = PublicCookbookImportMode.REUSE,
        recipeIds: List<String>? = null
    ): PublicCookbookImportResponse {
        // Text with no recognizable code fails here, before any network call is made.
        val normalized =
            extractImportCode(code)
                ?: throw ApiError.Unknown("Invalid cookbook import code")
        val body =
            ApiClient.json.encodeToString(
                PublicCookbookImportRequest.serializer(),
                PublicCookbookImportRequest(normalized, mode, recipeIds)
            )
        val response =
            withContext(Dispatchers.IO) {
                val connection =
                    URL("${ApiClient.BASE_URL}/api/cookbooks/public/import").openConnection() as HttpURLConnection

                try {
                    connection.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json")
                        ApiClient.applyCommonHeaders(this)
                        connectTimeout = ApiClient.TIMEOUT_MS
                        readTimeout = ApiClient.TIMEOUT_MS
                        doOutput = true
                    }

                    // The body must be written before responseCode is read, since reading the code
                    // sends the request; use closes the stream after writing.
                    connection.outputStream.use { os ->
                        os.write(body.toByteArray(Charsets.UTF_8))
                    }

                    val code = connection.responseCode
                    if (code !in 200..299) {
                        val errorText = try {
                            connection.errorStream?.bufferedReader()?.readText()
                        } catch (_: Exception) {
                            null
                        }
                        throw classifyHttpError(code, errorText)
                    }

                    val text = connection.inputStream.bufferedReader().readText()
                    ApiClient.json.decodeFromString(PublicCookbookImportResponse.serializer(), text)
                } catch (error: ApiError) {
                    throw error
                } catch (error: IOException) {
                    throw ApiError.NetworkError(error)
                } catch (error: Exception) {
                    throw ApiError.DecodingError(error)
                } finally {
                    connection.disconnect()
                }
            }
        // This line is reached only after a 2xx response that decoded, because every failure above
        // throws out of withContext.
        AppSyncScheduler.pullNow()
        return response
    }

    // Finds a code like "pullit 1a2b" in free text and normalizes it to "PULLIT-1A2B".
    fun extractImportCode(text: String): String? {
        // The separator is optional and may be one hyphen or one whitespace character, and only
        // the first four code characters are kept. For example, "pullit1a2b5" is uppercased to
        // "PULLIT1A2B5" and returns "PULLIT-1A2B".
        val regex = Regex("PULLIT[-\\s]?([A-Z0-9]{4})")
        // Uppercasing first lets lowercase input match the uppercase-only pattern, and find
        // returns only the first match in the text.
        val match = regex.find(text.uppercase()) ?: return null
        return "PULLIT-${match.groupValues[1]}"
    }
}

/**
 * An official cookbook as `/api/cookbooks/public/official` lists it for the signed-in user, with the
 * recipes this user already imported from it.
 */
@Serializable
data class PublicCookbookPreviewDTO(
    @SerialName("import_code") val importCode: String,
    val title: String,
    @SerialName("recipe_count") val recipeCount: Int = 0,
    val recipes: List<PublicCookbookRecipePreviewDTO> = emptyList(),
    @SerialName("has_imported_copy") val hasImportedCopy: Boolean = false,
    @SerialName("imported_recipe_ids") val importedRecipeIds: List<String> = emptyList(),
) {
    /**
     * The set is rebuilt from the list on every access.
     */
    val importedRecipeIdSet: Set<String> get() = importedRecipeIds.toSet()

    /** Every recipe not imported yet starts selected. */
    val defaultSelectedRecipeIdsForImport: Set<String>
        get() = recipes.map { it.id }.toSet() - importedRecipeIdSet
}

@Serializable
data class PublicCookbookRecipePreviewDTO(
    val id: String,
    val title: String,
    @SerialName("cover_image") val coverImage: String? = null,
)

/** REUSE adds to the copy imported before, when there is one. */
@Serializable
enum class PublicCookbookImportMode {
    @SerialName("reuse") REUSE,
}

/**
 * The JSON body for the import endpoint; recipeIds stays null when the caller passes no selection.
 */
@Serializable
data class PublicCookbookImportRequest(
    val code: String,
    val mode: PublicCookbookImportMode,
    @SerialName("recipe_ids") val recipeIds: List<String>? = null,
)

/**
 * Holds the id returned by the import endpoint after a successful import.
 */
@Serializable
data class PublicCookbookImportResponse(@SerialName("cookbook_id") val cookbookId: String)
