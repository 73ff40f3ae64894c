package com.example.pullit.service

import com.example.pullit.TestEnv
import com.example.pullit.data.model.MembershipStatus
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ApiStub

/** How API failures are classified, and the import quota the stand-in keeps per user. */
class ApiErrorTest {
    private val soup = "{\"text\": \"Soup\\nBoil the stock\\nAdd noodles\"}"

    @After
    fun signOut() = ApiClient.setUserIdProvider { null }

    @Test
    fun quotaStatusesAndBodiesBecomeQuotaExceeded() {
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(429, null))
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(402, ""))
        assertEquals(ApiError.QuotaExceeded, classifyHttpError(400, "{\"code\":\"QUOTA_EXCEEDED\"}"))
        val notFound = classifyHttpError(404, "{\"detail\":\"Recipe not found\"}")
        assertEquals(ApiError.HttpError(404, "{\"detail\":\"Recipe not found\"}"), notFound)
        assertEquals("Recipe not found", notFound.userMessage)
        assertEquals("Bad gateway", classifyHttpError(502, "Bad gateway").userMessage)
    }

    @Test
    fun usedUpWeeklyImportsAnswerQuotaExceededUntilPaid(): Unit = runBlocking {
        TestEnv.ensureServer()
        val user = "quota-" + UUID.randomUUID()
        ApiClient.setUserIdProvider { user }

        repeat(ApiStub.WEEKLY_FREE_IMPORTS) {
            val recipe: JsonObject = ApiClient.post("/api/v1/import/text", soup)
            assertEquals("Soup", recipe["title"]?.jsonPrimitive?.content)
        }
        assertEquals(0, ApiClient.get<MembershipStatus>("/api/membership/status").weeklyRemaining)
        val error = runCatching { ApiClient.post<JsonObject>("/api/v1/import/text", soup) }.exceptionOrNull()
        assertEquals(ApiError.QuotaExceeded, error)

        // Only a test's own call makes a user paid; paid imports are not counted.
        ApiStub.setMembership(user, "annual")
        val status: MembershipStatus = ApiClient.get("/api/membership/status")
        assertTrue(status.isActive)
        assertEquals(MembershipStatus.Tier.ANNUAL, status.tier)
        assertEquals("Soup", ApiClient.post<JsonObject>("/api/v1/import/text", soup)["title"]?.jsonPrimitive?.content)
    }

    @Test
    fun unreachableServerIsANetworkError(): Unit = runBlocking {
        val url = TestEnv.ensureServer()
        System.setProperty("pullit.serverUrl", "http://127.0.0.1:1")
        try {
            val error = runCatching { ApiClient.withRetries { membershipStatusRequest() } }.exceptionOrNull()
            assertTrue(error is ApiError.NetworkError)
        } finally {
            System.setProperty("pullit.serverUrl", url)
        }
    }
}
