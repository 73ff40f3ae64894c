/*
 * Launches MainActivity with custom-scheme VIEW intents and watches the result through Compose
 * semantics, Robolectric toasts and the local database. Recipe links are checked for a known
 * public id, an unknown id and a malformed id. Invite links are checked with a real code, issued
 * by calling the stub API directly as a second user, and with a made-up code. Each test waits on
 * polling helpers with a 10 s limit, because the import or join finishes asynchronously.
 */
package com.example.pullit.service

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Recipe links and shared-cookbook invite links opened into MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class DeepLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestEnv.ensureServer()
        }
    }

    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * An explicit component with ACTION_VIEW and the link as data, so MainActivity receives the
     * link as its launch intent; callers close the scenario with use.
     */
    private fun open(link: String): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity::class.java)
    )

    /**
     * Matches a substring of any node's text, polling the semantics tree until a node appears or
     * 10 s pass.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Looks only at the latest toast and matches its prefix, so whatever follows the prefix does
     * not matter.
     */
    private fun waitForToast(prefix: String) = rule.waitUntil(10_000) {
        ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
    }

    /** Calls the stand-in API as another user (not through the app), answering one string field. */
    private fun apiAs(user: String, path: String, body: String, field: String): String {
        // Goes straight to ApiClient.BASE_URL with an X-User-Id header, so the stub treats the
        // call as coming from that user and not from the app's signed-in account.
        val connection = URL(ApiClient.BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("X-User-Id", user)
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val answer = Json.parseToJsonElement(connection.inputStream.bufferedReader().readText()).jsonObject
        // getValue throws if the reply lacks the field, which fails the test at the setup step.
        return answer.getValue(field).jsonPrimitive.content
    }

    /**
     * Blocks until the app's own AuthManager has finished signing in, so the link opened next is
     * handled for that account.
     */
    private fun signIn(email: String) = runBlocking { PullitApp.get().authManager.signIn(email, "secret123") }

    @Test
    fun recipeLinkImportsThePublicRecipeAndOpensItsDetail() {
        open("pullitrecipes://recipe/pub-tomato-egg").use {
            // The ingredient is only on the detail screen, never on a grid card.
            waitForText("Tomatoes")
            val saved = runBlocking { AppDatabase.getInstance(context).recipeDao().getAllList() }
            // Exactly one stored recipe may carry the title, so opening the link saves the recipe
            // once.
            assertEquals(1, saved.count { it.title == "Tomato and Egg Stir-Fry" })
        }
    }

    @Test
    fun recipeLinkWithUnknownIdShowsFetchFailure() {
        open("pullitrecipes://recipe/no-such-recipe").use {
            waitForToast("Couldn't fetch recipe")
        }
    }

    @Test
    fun malformedRecipeLinkIsRejected() {
        // Once decoded, the id contains spaces and an exclamation mark; the test expects the
        // invalid-link toast, not the fetch-failure toast that an unknown but well-formed id
        // gives.
        open("pullitrecipes://recipe/not%20an%20id!").use {
            waitForToast("Recipe link is invalid")
        }
    }

    @Test
    fun inviteLinkWithIssuedCodeJoinsTheCookbookAndOpensIt() {
        // Another user imports an official cookbook (their own rows on the server) and shares it.
        val owner = "owner-" + UUID.randomUUID()
        // The owner imports a public cookbook by code, and the reply's cookbook_id is the id the
        // joiner must end up with.
        val cookbookId = apiAs(owner, "/api/cookbooks/public/import", "{\"code\":\"PULLIT-WEEK\",\"mode\":\"reuse\"}", "cookbook_id")
        val code = apiAs(owner, "/api/shared-cookbooks/$cookbookId/share", "{}", "invite_code")
        // A fresh random email, so the joiner is a different account from the owner and from other
        // runs.
        signIn("joiner-${UUID.randomUUID()}@example.com")

        open("pullitrecipes://shared-cookbook?code=$code").use {
            // The cookbook title shows only on its detail screen; the home opens on the recipes tab.
            waitForText("Weekday Breakfasts")
            waitForText("Overnight Oats")
            // The joined cookbook is stored locally under the same id the server gave the owner.
            assertNotNull(runBlocking { AppDatabase.getInstance(context).cookbookDao().getById(cookbookId) })
        }
    }

    @Test
    fun inviteLinkWithUnknownCodeShowsJoinFailure() {
        signIn("joiner-${UUID.randomUUID()}@example.com")
        open("pullitrecipes://shared-cookbook?code=CB-ZZZZ").use {
            // The expected text comes from the service itself, using the message it builds for the
            // false case.
            waitForToast(SharedCookbookService.joinFailedMessage(false))
        }
    }
}
