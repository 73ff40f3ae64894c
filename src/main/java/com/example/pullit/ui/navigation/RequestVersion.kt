/*
 * Sends one JSON request to the app's API at ApiClient.BASE_URL plus the path, and decodes a
 * successful reply as a VersionResponse. A status outside 200..299 becomes the error that
 * classifyHttpError builds from the code and any error body. I/O failures become NetworkError, and
 * any other failure, such as a reply that does not decode, becomes DecodingError. The connection
 * is disconnected in every case.
 */
package com.example.pullit.ui.navigation

import com.example.pullit.service.ApiClient
import java.net.HttpURLConnection
import java.net.URL

suspend fun requestVersion(path: String, method: String, timeoutMs: Int, body: String?): VersionResponse {
    val url = URL(ApiClient.BASE_URL + path)
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = method
        connection.setRequestProperty("Content-Type", "application/json")
        ApiClient.applyCommonHeaders(connection)
        // The limit applies to connecting and to reading separately, so a call can wait about
        // twice timeoutMs.
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            // The error body is best-effort; a failure to read it leaves it null
            val errBody = try {
                connection.errorStream?.bufferedReader()?.readText()
            } catch (e: Exception) {
                null
            }
            throw com.example.pullit.service.classifyHttpError(code, errBody)
        }
        val responseBody = connection.inputStream.bufferedReader().readText()
        return ApiClient.json.decodeFromString(VersionResponse.serializer(), responseBody)
    } catch (e: com.example.pullit.service.ApiError) {
        // Errors that are already classified, like the one thrown above, pass through unchanged
        // instead of being wrapped again by the broader catches below.
        throw e
    } catch (e: java.io.IOException) {
        throw com.example.pullit.service.ApiError.NetworkError(e)
    } catch (e: Exception) {
        throw com.example.pullit.service.ApiError.DecodingError(e)
    } finally {
        connection.disconnect()
    }
}
