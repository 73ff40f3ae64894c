package com.example.pullit.service

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The app's own HTTP API. Every call goes to [BASE_URL] and carries the signed-in user's id.
 */
object ApiClient {
    @PublishedApi
    internal const val TIMEOUT_MS = 30_000
    private const val MAX_ATTEMPTS = 3
    private const val USER_ID_HEADER = "X-User-Id"

    /** The one server setting: the JVM property `pullit.serverUrl`, else a local server. */
    val BASE_URL: String
        get() = (System.getProperty("pullit.serverUrl") ?: "http://localhost:8787").trimEnd('/')

    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }

    @Volatile
    private var userIdProvider: () -> String? = { null }

    fun setUserIdProvider(provider: () -> String?) {
        userIdProvider = provider
    }

    /** Adds the JSON accept header and, when someone is signed in, the user id header. */
    fun applyCommonHeaders(connection: HttpURLConnection) {
        connection.setRequestProperty("Accept", "application/json")
        userIdProvider()?.let { connection.setRequestProperty(USER_ID_HEADER, it) }
    }

    /** Ktor client on [BASE_URL] for the JSON upload endpoints; non-2xx answers throw. */
    val api: HttpClient by lazy {
        HttpClient(OkHttp) {
            expectSuccess = true
            install(ContentNegotiation) { json(json) }
            defaultRequest {
                // Paths are given without a leading slash and resolve against the base URL.
                url("$BASE_URL/")
                contentType(ContentType.Application.Json)
                userIdProvider()?.let { header(USER_ID_HEADER, it) }
            }
        }
    }

    suspend inline fun <reified T> get(path: String): T =
        apiRequest(path, "GET", TIMEOUT_MS, null)

    suspend inline fun <reified T> post(path: String, body: Any? = null): T =
        apiRequest(path, "POST", TIMEOUT_MS, encodePostBody(body))

    suspend inline fun <reified B, reified T> postTyped(path: String, body: B): T =
        apiRequest(path, "POST", TIMEOUT_MS, json.encodeToString<B>(body))

    /**
     * Runs [block] up to three times while it fails for network reasons; other errors and the last
     * network failure reach the caller.
     */
    suspend fun <T> withRetries(block: suspend () -> T): T {
        var attempt = 1
        while (true) {
            try {
                return block()
            } catch (error: Throwable) {
                val transient = error is ApiError.NetworkError || error is IOException
                if (!transient || attempt >= MAX_ATTEMPTS) throw error
                delay(500L * attempt)
                attempt++
            }
        }
    }
}

/** Every failure of an API call, as the screens and services tell them apart. */
sealed class ApiError(message: String? = null) : Exception(message) {
    data class HttpError(val code: Int, val msg: String?) : ApiError("HTTP $code")
    data object QuotaExceeded : ApiError()
    data class Unknown(override val message: String) : ApiError()
    data class NetworkError(override val cause: Throwable) : ApiError()
    data class DecodingError(override val cause: Throwable) : ApiError()
}

val ApiError.userMessage: String?
    get() = when (this) {
        is ApiError.HttpError -> msg?.let { runCatching {
            // When msg is JSON with a "detail" field, that text is shown; if parsing fails or the
            // field is absent, the raw msg is used.
            ApiClient.json.decodeFromString<JsonObject>(it)["detail"]?.jsonPrimitive?.content
        }.getOrNull() } ?: msg
        is ApiError.Unknown -> message
        is ApiError.NetworkError -> cause.message
        is ApiError.DecodingError -> cause.message
        else -> null
    }

fun classifyHttpError(code: Int, body: String?): ApiError {
    val text = body.orEmpty()
    // 429, 402 or any body mentioning quota becomes QuotaExceeded, whatever the status code.
    val quotaExceeded = code == 429 || code == 402 ||
        text.contains("quota", ignoreCase = true) || text.contains("QUOTA_EXCEEDED")
    return if (quotaExceeded) ApiError.QuotaExceeded else ApiError.HttpError(code, body)
}

@PublishedApi
internal fun encodePostBody(body: Any?): String {
    if (body == null) return "{}"
    if (body is String) return body
    return body.toString()
}
