package com.example.pullit.service

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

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

internal fun encodePostBody(body: Any?): String {
    if (body == null) return "{}"
    if (body is String) return body
    return body.toString()
}
