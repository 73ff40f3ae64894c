/*
 * Drives the recipe import flows end to end under Robolectric: the import sheet in MainActivity,
 * and shares that ShareReceiverActivity passes on as a MainActivity intent, all against the HTTP
 * server TestEnv starts once per class. Each test signs in a new random account, acts through
 * Compose semantics nodes, then polls the Room database and the pending-import store until the
 * recipe appears or the store is empty. Holding ApiStub's monitor around a tap keeps the server's
 * reply back, so the test can see the in-progress card. Setup clears the cached
 * AndroidViewModelFactory before each test and signs out after it. Invite tests first build a
 * shared cookbook as a second user by calling the API directly.
 */
package com.example.pullit.ui.import_recipe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.auth.SupabaseManager
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.share.PendingImport
import com.example.pullit.service.ApiClient
import com.example.pullit.service.SharedCookbookService
import com.example.pullit.ui.share.ShareReceiverActivity
import com.example.pullit.viewmodel.LOCAL_IMAGE_SOURCE_URL
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ApiStub

/** The import sheet and the share path, from MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class ImportTest {
    /**
     * Runs once before any test in the class. TestEnv.ensureServer also returns the server URL,
     * which the network-failure test reads again so it can restore the server address afterwards.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestEnv.ensureServer()
        }
    }

    /**
     * An empty rule launches no activity. Each test starts MainActivity through ActivityScenario,
     * and the rule only finds nodes in whatever activity is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * These are getters, so they are read again on every access. A stored field would keep the
     * Application from the test that first built the instance.
     */
    private val app get() = PullitApp.get()
    private val store get() = app.pendingImportStore

    // Robolectric makes a new Application per test, but the lifecycle library keeps the first one in
    // its shared AndroidViewModelFactory; dropped so view models get this test's app (and database).
    @Before
    fun dropStaleViewModelFactory() {
        // The receiver is null because the field is static, and setAccessible lets the test reach
        // a non-public member. If the lifecycle library renames the field, getDeclaredField throws
        // NoSuchFieldException and every test fails in setup.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    // Each test's app then starts signed out, so its PendingImportResumer waits for the test's sign-in.
    @After
    fun signOut() = runBlocking { app.authManager.signOut() }

    /**
     * A random address means each call signs in as an account no earlier test used.
     */
    private fun signIn() = runBlocking { app.authManager.signIn("cook-${UUID.randomUUID()}@example.com", "secret123") }

    /**
     * Reads every recipe and keeps exact title matches. An empty list means none, which lets
     * callers assert that an import saved nothing or count duplicates.
     */
    private fun recipes(title: String): List<Recipe> =
        runBlocking { AppDatabase.getInstance(app).recipeDao().getAllList() }.filter { it.title == title }

    /**
     * The match is by substring, so a phrase inside a longer label counts. After 10 s waitUntil
     * throws and the test fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * After the wait, single() throws if two rows share the title, so every wait also checks that
     * the import did not save twice.
     */
    private fun waitForRecipe(title: String): Recipe {
        rule.waitUntil(10_000) { recipes(title).isNotEmpty() }
        return recipes(title).single()
    }

    /**
     * The pending-import store empties only after its entry has been handled, so this confirms
     * that a shared item is not kept for a later start.
     */
    private fun waitForEmptyStore() = rule.waitUntil(10_000) { runBlocking { store.all() }.isEmpty() }

    /**
     * waitForIdle lets the first composition settle before any node lookup. The caller must close
     * the scenario, either with use or with an explicit close.
     */
    private fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }

    /** Opens the import sheet from the recipes home, picks [method] and enters [input]. */
    private fun fillSheet(method: String, input: String) {
        // The order matters. The button with this content description opens the sheet, the method
        // chip picks the input mode, and then the sheet's only editable field gets the text;
        // onNode throws if more than one field matches.
        rule.onNodeWithContentDescription("Import Recipe").performClick()
        rule.onNodeWithText(method).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(input)
    }

    /**
     * Asking for a click action as well as the text leaves out any plain label that shows the same
     * words.
     */
    private fun tapImport() = rule.onNode(hasText("Import Recipe") and hasClickAction()).performClick()

    /** Sends [intent] to ShareReceiverActivity and answers the MainActivity intent it starts. */
    private fun share(intent: Intent): Intent {
        // setup() takes the activity through create, start and resume. The loop then idles the
        // main looper every 10 ms for up to 10 s, because the activity may start MainActivity only
        // after posted work runs.
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // peekNextStartedActivity leaves the intent queued, and nextStartedActivity consumes and
        // returns it.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Has the same shape as a plain-text share from another app: ACTION_SEND, text/plain, with the
     * content in EXTRA_TEXT.
     */
    private fun shareText(text: String) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    /** Calls the stand-in API as another user (not through the app), answering one string field. */
    private fun apiAs(user: String, path: String, body: String, field: String): String {
        // The request goes straight to the server, so the app's own session is left alone. The
        // X-User-Id header names the acting user.
        val connection = URL(ApiClient.BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("X-User-Id", user)
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // getValue throws if the reply lacks the field. jsonPrimitive.content gives the string
        // without its JSON quotes.
        return Json.parseToJsonElement(connection.inputStream.bufferedReader().readText()).jsonObject.getValue(field).jsonPrimitive.content
    }

    @Test
    fun pastedTextShowsTheGeneratingCardThenTheRecipe() {
        signIn()
        launchMain().use {
            fillSheet("Text", "Garden Minestrone\nChop the vegetables\nSimmer for 30 minutes")
            // The stand-in answers only once released, as a slow extraction would.
            synchronized(ApiStub) {
                tapImport()
                waitForText("Generating recipe...")
                // While the reply is held back, exactly one node carries the title. A second node
                // would mean a duplicate card.
                rule.onAllNodesWithText("Garden Minestrone").fetchSemanticsNodes().let { assertEquals(1, it.size) }
            }
            val recipe = waitForRecipe("Garden Minestrone")
            // The row is saved locally first and marked as not yet uploaded.
            assertTrue(recipe.needsSync)
            // The message argument is the stored JSON, so a failure prints what was actually
            // saved.
            assertTrue(recipe.stepsJson, "Chop the vegetables" in recipe.stepsJson.orEmpty() && "Simmer" in recipe.stepsJson.orEmpty())
            // The card must go away once the recipe is saved, and the recipe itself must then be
            // on screen.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Generating recipe...").fetchSemanticsNodes().isEmpty() }
            waitForText("Garden Minestrone")
        }
    }

    @Test
    fun photosPickedInTheSheetBecomeARecipe() {
        signIn()
        val photo = Uri.parse("content://photos/picked")
        // The content resolver hands these bytes to the app when it opens the picked URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(byteArrayOf(4, 5, 6)) }
        launchMain().use { scenario ->
            rule.onNodeWithContentDescription("Import Recipe").performClick()
            rule.onNodeWithText("Photo").performClick()
            rule.onNodeWithText("Choose Image").performClick()
            // The Choose Image tap started a picker for a result. The test answers that same
            // request with RESULT_OK and the photo URI as data.
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
            }
            waitForText("Selected image: 1")
            tapImport()
            // A photo import is titled by its photo count and stores LOCAL_IMAGE_SOURCE_URL rather
            // than a web address.
            assertEquals(LOCAL_IMAGE_SOURCE_URL, waitForRecipe("Recipe from 1 photo").sourceUrl)
        }
    }

    @Test
    fun anImportStillSavesWhenAShareRecreatesMainActivity() {
        signIn()
        // This scenario is not opened with use because it has to close while the reply is still
        // held.
        val first = launchMain()
        fillSheet("Text", "Slow Curry\nSimmer for an hour")
        synchronized(ApiStub) {
            tapImport()
            waitForText("Generating recipe...")
            // A share relaunches MainActivity with CLEAR_TOP, which finishes the running one.
            first.close()
        }
        // shareText returns the MainActivity intent, so this scenario is the relaunched activity.
        // Both the earlier text import and the shared link must end up saved, and no card may be
        // left behind.
        launchMain(shareText("https://example.com/recipes/green-salad")).use {
            waitForRecipe("Green salad")
            waitForRecipe("Slow Curry")
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Generating recipe...").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun sharedUrlIsImportedAndLeavesTheStore() {
        signIn()
        val url = "https://example.com/recipes/lemon-tart"
        val main = shareText(url)
        launchMain(main).use {
            // The saved recipe keeps the shared address as its source, and the store entry is
            // removed afterwards.
            assertEquals(url, waitForRecipe("Lemon tart").sourceUrl)
            waitForEmptyStore()
        }
    }

    @Test
    fun aLinkInsideSharedTextIsImportedFromThatLink() {
        signIn()
        val link = "https://food.example.org/recipes/lemon-drizzle-cake"
        launchMain(shareText("Look: $link")).use {
            // Only the link is taken from the shared text, so the source is the bare address and
            // not the whole message.
            assertEquals(link, waitForRecipe("Lemon drizzle cake").sourceUrl)
        }
    }

    @Test
    fun aSharedTextStaysStoredUntilItsRecipeIsSaved() {
        signIn()
        val main = shareText("Lost Lasagne\nLayer the sheets")
        // synchronized returns the scenario launched inside it. use runs after the block, once the
        // server can answer.
        synchronized(ApiStub) {
            launchMain(main).also {
                waitForText("Generating recipe...")
                // Handed on, its extraction under way: a process gone now leaves it for the next start.
                assertEquals(1, runBlocking { store.all() }.size)
            }
        }.use {
            // After release the same entry finishes: the recipe is saved once and the store entry
            // is removed.
            waitForRecipe("Lost Lasagne")
            waitForEmptyStore()
        }
    }

    @Test
    fun sharedImagesBecomeOnePhotoRecipe() {
        signIn()
        val uris = listOf(Uri.parse("content://photos/1"), Uri.parse("content://photos/2"))
        uris.forEach { uri -> shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) } }
        // ACTION_SEND_MULTIPLE with two EXTRA_STREAM URIs, each registered above to return bytes.
        val main = share(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        )
        launchMain(main).use {
            val recipe = waitForRecipe("Recipe from 2 photos")
            assertEquals(LOCAL_IMAGE_SOURCE_URL, recipe.sourceUrl)
            // The steps mention the second photo, which shows that both images went into the one
            // recipe.
            assertTrue(recipe.stepsJson, "photo 2" in recipe.stepsJson.orEmpty())
        }
    }

    @Test
    fun pendingImportLeftBeforeARestartIsImportedOnce() {
        val left = PendingImport(kind = PendingImport.Kind.TEXT, payload = "Left Over Soup\nWarm the stock\nServe hot")
        // The entry is stored before any sign-in, as though a previous process had left it behind.
        runBlocking { store.enqueue(left) }
        // The saved session comes back at start, and the share's relaunch names the same entry.
        signIn()
        // Two routes lead to the same entry: the resumer that runs at sign-in, and the entry id in
        // the intent.
        launchMain(Intent(app, MainActivity::class.java).putExtra(ShareReceiverActivity.EXTRA_PENDING_IMPORT_ID, left.id)).use {
            waitForRecipe("Left Over Soup")
            // The pause and idle give a second, duplicate import time to finish before the count
            // is checked. Exactly one recipe and an empty store show that the entry ran once.
            Thread.sleep(1_000)
            rule.waitForIdle()
            assertEquals(1, recipes("Left Over Soup").size)
            assertTrue(runBlocking { store.all() }.isEmpty())
        }
    }

    /** Another user imports an official cookbook (their own rows on the server) and shares it: its id and code. */
    private fun sharedCookbook(): Pair<String, String> {
        // A random owner keeps this cookbook apart from the signed-in test user, who then joins it
        // as someone else.
        val owner = "owner-" + UUID.randomUUID()
        // Imports the public cookbook named by the code in reuse mode and reads its cookbook_id.
        // The second call shares that cookbook and returns its invite_code.
        val cookbookId = apiAs(owner, "/api/cookbooks/public/import", "{\"code\":\"PULLIT-WEEK\",\"mode\":\"reuse\"}", "cookbook_id")
        return cookbookId to apiAs(owner, "/api/shared-cookbooks/$cookbookId/share", "{}", "invite_code")
    }

    @Test
    fun aCodePastedInTheSheetJoinsThatCookbook() {
        // The cookbook is built before signIn, so the test user has no rows in it until the join.
        val (cookbookId, code) = sharedCookbook()
        signIn()
        launchMain().use {
            fillSheet("Text", "Join me: $code")
            // Text holding an invite code gives the sheet a join action instead of an import.
            rule.onNodeWithText("Join Shared Cookbook").performClick()
            waitForText("Weekday Breakfasts")
            // The join must leave a local cookbook row under the same id the owner's import
            // returned.
            assertTrue(runBlocking { AppDatabase.getInstance(app).cookbookDao().getById(cookbookId) } != null)
        }
    }

    @Test
    fun sharedInviteTextJoinsTheCookbook() {
        val (cookbookId, code) = sharedCookbook()
        signIn()
        val main = shareText("Cook with me on Pullit! Code: $code")
        launchMain(main).use {
            waitForText("Weekday Breakfasts")
            // A shared invite is joined with no tap, and its store entry is then removed.
            rule.waitUntil(10_000) { runBlocking { AppDatabase.getInstance(app).cookbookDao().getById(cookbookId) } != null }
            waitForEmptyStore()
        }
    }

    /**
     * setSessionStatus is marked internal in the auth library, which is why the opt-in is needed.
     */
    @OptIn(SupabaseInternal::class)
    @Test
    fun onAColdStartAnInviteLinkAndAShareWaitForTheSavedSignIn() {
        val code = sharedCookbook().second
        signIn()
        val auth = SupabaseManager.client.auth
        // The app starts again (PullitApp's wiring) with the saved sign-in, which the library is
        // still loading.
        auth.setSessionStatus(SessionStatus.Initializing)
        // onCreate runs again while the status is Initializing, so the app's wiring sees a saved
        // session that is still loading.
        app.onCreate()
        // The deep link and the share are both launched before any user is back. The two scenarios
        // stay open until they are closed at the end.
        val invite = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("pullitrecipes://shared-cookbook?code=$code"), app, MainActivity::class.java))
        val shared = launchMain(shareText("Cold Start Chili\nBrown the beans"))
        // Held: neither goes out while no user is back.
        Thread.sleep(1_000)
        // A second of waiting with no current user shows that both actions are held rather than
        // sent without a user.
        assertNull(app.authManager.currentUserId)
        // The library loads the saved session; the join and the import then go out as that user.
        runBlocking { auth.loadFromStorage() }
        waitForRecipe("Cold Start Chili")
        waitForText("Weekday Breakfasts")
        invite.close()
        shared.close()
    }

    @Test
    fun overTheQuotaTheQuotaMessageShows() {
        signIn()
        // The stand-in's free weekly imports are used up first.
        repeat(ApiStub.WEEKLY_FREE_IMPORTS) { runBlocking { ApiClient.post<JsonObject>("/api/v1/import/text", "{\"text\":\"Toast $it\",\"language\":\"en\"}") } }
        launchMain().use {
            fillSheet("Text", "One Import Too Many\nMix")
            tapImport()
            waitForText("Daily limit reached")
            // Done must dismiss the message, and nothing must be saved for the refused import.
            rule.onNodeWithText("Done").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Daily limit reached").fetchSemanticsNodes().isEmpty() }
            assertTrue(recipes("One Import Too Many").isEmpty())
        }
    }

    @Test
    fun aLinkThatHoldsNoRecipeSaysSo() {
        signIn()
        launchMain().use {
            // Link mode with words that are not a link, so the app reports that there is no
            // recipe.
            fillSheet("Link", "just some words")
            tapImport()
            waitForText("Doesn't look like a recipe")
        }
    }

    @Test
    fun anUnreachableServerShowsTheNetworkMessage() {
        signIn()
        val server = TestEnv.ensureServer()
        launchMain().use {
            fillSheet("Text", "Offline Stew\nStir")
            // The server address is changed only after the sheet is filled, so the tap's request
            // goes to a closed local port. The finally block restores it even if the wait times
            // out, so later tests in the same JVM still reach the server.
            System.setProperty("pullit.serverUrl", "http://127.0.0.1:1")
            try {
                tapImport()
                waitForText("Connection failed")
            } finally {
                System.setProperty("pullit.serverUrl", server)
            }
            assertTrue(recipes("Offline Stew").isEmpty())
        }
    }

    @Test
    fun anUnknownInviteCodeInTheSheetShowsTheJoinFailure() {
        signIn()
        launchMain().use {
            fillSheet("Text", "Join me: CB-ZZZZ")
            rule.onNodeWithText("Join Shared Cookbook").performClick()
            // The expected text comes from SharedCookbookService itself, so the test follows the
            // app's own wording.
            waitForText(SharedCookbookService.joinFailedMessage(false))
        }
    }
}
