/*
 * Checks classifyHttpError. A 429 or 402 becomes QuotaExceeded whatever the body, and so does a
 * 400 whose JSON code is QUOTA_EXCEEDED. A 404 instead keeps its status and raw body.
 */
package com.example.pullit.service

import org.junit.Assert.assertEquals
import org.junit.Test

/** How API failures are classified. */
class ApiErrorTest {
    @Test
    fun quotaStatusesAndBodiesBecomeQuotaExceeded() {
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(429, null))
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(402, ""))
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(400, "{\"code\":\"QUOTA_EXCEEDED\"}"))
        val notFound = classifyHttpError(404, "{\"detail\":\"Recipe not found\"}")
        assertEquals(ApiError.HttpError(404, "{\"detail\":\"Recipe not found\"}"), notFound)
        // userMessage takes the detail field from a JSON body, and the 502 case shows the plain
        // text used as is.
        assertEquals("Recipe not found", notFound.userMessage)
        assertEquals("Bad gateway", classifyHttpError(502, "Bad gateway").userMessage)
    }
}
