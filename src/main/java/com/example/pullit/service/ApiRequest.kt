/*
 * Performs one blocking HttpURLConnection exchange on the IO dispatcher and maps every outcome to
 * either the decoded Response or an ApiError. Non-2xx statuses go through classifyHttpError, I/O
 * failures become NetworkError and anything else becomes DecodingError. Being inline and reified,
 * it lets each caller name the response type at the call site.
 */
package com.example.pullit.service

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/** Sends a JSON request to the API and decodes the typed response. */
@PublishedApi
internal suspend inline fun <reified Response> apiRequest(
    path: String,
    method: String,
    timeoutMs: Int,
    body: String?,
): Response = withContext(Dispatchers.IO) {
    // Any path starting without a slash is joined to ApiClient.BASE_URL exactly as written.
    val url = URL(ApiClient.BASE_URL + path)
    // URL and openConnection run before the try, so their exceptions propagate unwrapped and
    // finally has no connection to disconnect.
    val connection = url.openConnection() as HttpURLConnection

    try {
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        ApiClient.applyCommonHeaders(connection)
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs

        if (body != null) {
            connection.doOutput = true
            // Kotlin's toByteArray() defaults to UTF-8, matching the JSON content type.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }

        // Reading responseCode sends the request and waits for the status. timeoutMs bounds the
        // connect and the reads separately.
        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            val errorBody = try {
                // A failure reading the error body is ignored so the status code can still be
                // classified.
                connection.errorStream?.bufferedReader()?.readText()
            } catch (_: Exception) {
                null
            }

            throw classifyHttpError(responseCode, errorBody)
        }

        val responseBody = connection.inputStream.bufferedReader().readText()
        ApiClient.json.decodeFromString<Response>(responseBody)
    } catch (apiError: ApiError) {
        // Rethrown first so errors from classifyHttpError are not rewrapped by the broader catches
        // below.
        throw apiError
    } catch (exception: IOException) {
        // Timeouts end up here, since SocketTimeoutException is an IOException.
        throw ApiError.NetworkError(exception)
    } catch (exception: Exception) {
        // Anything else, such as a JSON decoding failure, becomes DecodingError.
        throw ApiError.DecodingError(exception)
    } finally {
        // Runs on success and on every error path.
        connection.disconnect()
    }
}
