/*
 * Drives the More tab of MainActivity through Compose clicks and text input, then checks both the
 * screen and the app's state: Room rows, the auth, group and membership managers, and the rows
 * held by SupabaseStub. Each test either signs in through the app's AuthManager or stays signed
 * out, opens the tab with openMore, and finds controls by their visible text. Sign-in, sync and
 * group calls finish asynchronously, so waitFor and waitForText poll for up to 15 seconds and list
 * the on-screen texts on failure. answerPicker completes the activity's pending result request
 * with a chosen Uri, so export and import read and write the ContentResolver streams registered
 * with Robolectric. startServer runs once before any test in the class.
 */
package com.example.pullit.ui.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.MealPlanItem
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.Step
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import stubs.ApiStub
import stubs.SupabaseStub

/** The more tab, run from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class MoreScreenTest {
    /**
     * Launches MainActivity for every test; rule.activity, used for the activity shadow, comes
     * from this launch.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Getters rather than stored values, so each use reads the current application and its
     * database instance.
     */
    private val app get() = PullitApp.get()
    private val db get() = AppDatabase.getInstance(app)

    /**
     * Matches whole node texts, not substrings, so a message must appear exactly as written.
     */
    private fun waitForText(text: String) = waitFor("'$text' shown") {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition]; on timeout the failure lists the texts on screen. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        try {
            // Polls the condition until it returns true, giving up after 15000 ms.
            rule.waitUntil(15_000, condition)
        } catch (e: ComposeTimeoutException) {
            // A matcher that accepts every node gathers the whole tree; nodes without a Text
            // property are dropped, and a node holding several text parts is joined with ", ",
            // e.g. ["Sign", "In"] becomes "Sign, In".
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            // The timeout is kept as the cause, so both the wait and the screen contents appear in
            // the report.
            throw AssertionError("Not $what. Texts on screen: $texts", e)
        }
    }

    private fun openMore() {
        rule.onNodeWithText("More").performClick()
        // "Account" serves as the sign that the More tab has rendered.
        waitForText("Account")
    }

    private fun newEmail(label: String) = "$label-${UUID.randomUUID()}@example.com"

    /** Signs in through the app's AuthManager (after signing out anyone) and returns the user id. */
    private fun signIn(email: String): String = runBlocking {
        // Signing out first means signIn always starts without a session, even if an earlier step
        // left a user signed in.
        app.authManager.signOut()
        app.authManager.signIn(email, "secret1")
        // The !! fails the test right here if sign-in left no current user.
        app.authManager.currentUserId!!
    }

    @Test
    fun signInShowsEmailAndBlankFieldsShowTheError() {
        // Stored before any sign-in, so the final wait can show that the sync after sign-in pushed
        // it.
        val local = Recipe(id = UUID.randomUUID().toString(), title = "Local Stew")
        runBlocking { db.recipeDao().upsert(local) }
        openMore()
        // With both fields blank, the email check is the one that reports.
        rule.onNodeWithText("Sign In").performClick()
        rule.onNodeWithText("Please enter a valid email address.").assertExists()

        val email = "cook-${UUID.randomUUID()}@example.com"
        rule.onNodeWithText("Email").performTextInput(email)
        // A valid email with an empty password gets the credentials message instead of the email
        // one.
        rule.onNodeWithText("Sign In").performClick()
        rule.onNodeWithText("Incorrect email or password. Please try again.").assertExists()

        rule.onNodeWithText("Password").performTextInput("secret1")
        rule.onNodeWithText("Sign In").performClick()
        waitForText("Sign Out")
        rule.onNodeWithText(email).assertExists()
        // Sync ran: the recipe made before signing in reached the server.
        waitFor("local recipe pushed") {
            // Each row's "id" JSON primitive is compared with the local id; the scan runs inside
            // synchronized on the list itself.
            SupabaseStub.rows("recipes").let { rows -> synchronized(rows) { rows.any { it["id"]?.jsonPrimitive?.content == local.id } } }
        }
    }

    @Test
    fun createJoinAndLeaveSharedSpace() {
        signIn(newEmail("owner"))
        openMore()
        // Scrolling first brings the row into view before the click.
        rule.onNodeWithText("Shared Space").performScrollTo().performClick()
        rule.onNodeWithText("Create shared space").performScrollTo().performClick()
        waitForText("Owner")
        // Captured now so its invite code and id stay usable after switching to another user.
        val group = app.groupManager.group.value!!
        rule.onNodeWithText("Copy").assertExists()

        // A second user joins by the code and sees both members.
        rule.onNodeWithText("Cancel").performClick()
        signIn(newEmail("member"))
        // Waits for the owner's group to be dropped, so the sheet opened next offers the join
        // field and not the owner's group.
        rule.waitUntil(15_000) { app.groupManager.group.value == null }
        rule.onNodeWithText("Shared Space").performScrollTo().performClick()
        // The one node that accepts text input is the invite code field.
        rule.onNode(hasSetTextAction()).performTextInput(group.inviteCode!!)
        rule.onNodeWithText("Join").performScrollTo().performClick()
        waitForText("Member")
        rule.onNodeWithText("Owner").assertExists()
        // Two members: the owner and the user who just joined.
        assertEquals(2, app.groupManager.group.value!!.members.size)

        // Leaving clears the group and the group's local plan rows.
        runBlocking { db.mealPlanDao().upsertAll(listOf(MealPlanItem(id = "shared-1", note = "Soup", groupId = group.id))) }
        rule.onNodeWithText("Leave shared space").performScrollTo().performClick()
        waitForText("Leave shared space?")
        // The confirm dialog repeats the row's label; onLast picks the final match, which the test
        // treats as the dialog button.
        rule.onAllNodesWithText("Leave shared space").onLast().performClick()
        // "Create shared space" shows again only once there is no group.
        waitForText("Create shared space")
        assertTrue(runBlocking { db.mealPlanDao().getAllList() }.none { it.groupId == group.id })
    }

    @Test
    fun paywallListsPlansAndPurchaseLeavesUnpaid() {
        signIn(newEmail("buyer"))
        openMore()
        rule.onNodeWithText("Pullit Premium").performScrollTo().performClick()
        rule.onNodeWithText("Monthly").assertExists()
        rule.onNodeWithText("Family Lifetime Membership (up to 6 people)").assertExists()

        // The purchase does not complete in this test setup, so the screen reports the failure and
        // keeps showing the free plan.
        rule.onNodeWithText("Annual").performScrollTo().performClick()
        waitForText("The purchase was not completed.")
        rule.onNodeWithText("Free plan").assertExists()
        // Refreshes from the server before isActive is read, so the check reflects server state.
        runBlocking { app.membershipManager.fetchStatusSuspending() }
        assertFalse(app.membershipManager.isActive)
    }

    @Test
    fun paidBuyerSharesSeatsAndRemovesAMember() {
        val buyerEmail = newEmail("buyer")
        // The buyer gets an annual family membership on the server, and its invite code is
        // returned; the !! fails the test if no code comes back.
        val code = ApiStub.setMembership(signIn(buyerEmail), "annual", "family")!!
        // The member is a fresh account that holds no membership of its own.
        val member = signIn(newEmail("member"))
        openMore()
        rule.onNodeWithText("Membership Seats").performScrollTo().performClick()
        waitForText("Enter membership invite code")
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Join").performScrollTo().performClick()
        // This label appears only after the join succeeded.
        waitForText("Leave membership group")
        runBlocking { app.membershipManager.fetchStatusSuspending() }
        // The member counts as active only through the buyer's seat.
        assertTrue(app.membershipManager.isActive)

        // The buyer removes the member.
        rule.onNodeWithText("Cancel").performClick()
        // The More tab is still shown, so openMore is not needed again.
        signIn(buyerEmail)
        rule.onNodeWithText("Membership Seats").performScrollTo().performClick()
        waitForText("Remove")
        rule.onNodeWithText("Remove").performScrollTo().performClick()
        // One member left means only the buyer remains.
        rule.waitUntil(15_000) { app.membershipManager.membershipGroup.value?.members?.size == 1 }
        assertTrue(app.membershipManager.membershipGroup.value!!.members.none { it.userId == member })

        // Signed out, a refresh shows no group any more, though the group request fails.
        runBlocking { app.authManager.signOut() }
        // fetchStatus does not suspend, so the wait below polls for its effect.
        app.membershipManager.fetchStatus()
        rule.waitUntil(15_000) { app.membershipManager.membershipGroup.value == null }
    }

    @Test
    fun exportedRecipesImportIntoAnEmptyApp() {
        // Each recipe carries one ingredient and one step, encoded as the JSON strings Recipe
        // stores.
        val recipes = listOf("Tomato Soup", "Pancakes").map { title ->
            Recipe(
                id = UUID.randomUUID().toString(),
                title = title,
                ingredientsJson = Json.encodeToString(listOf(Ingredient("$title base", "200 g"))),
                stepsJson = Json.encodeToString(listOf(Step(1, "Cook the $title"))),
            )
        }
        runBlocking { db.recipeDao().upsertAll(recipes) }
        openMore()
        // The shadows let the test register streams for content Uris and intercept the activity's
        // result requests.
        val resolver = shadowOf(app.contentResolver)
        val activity = shadowOf(rule.activity)

        // The export writes into this in-memory buffer once the picker answers with its Uri.
        val file = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://docs/export"), file)
        rule.onNodeWithText("Export recipes").performScrollTo().performClick()
        answerPicker(activity, Uri.parse("content://docs/export"))
        waitForText("Exported 2 recipes")

        // Removing the originals ensures every row found afterwards came from the file.
        runBlocking { db.recipeDao().deleteByIds(recipes.map { it.id }) }
        // The exported bytes are fed straight back as the import file.
        resolver.registerInputStream(Uri.parse("content://docs/import"), ByteArrayInputStream(file.toByteArray()))
        rule.onNodeWithText("Import recipes").performScrollTo().performClick()
        answerPicker(activity, Uri.parse("content://docs/import"))
        waitForText("Imported 2 recipes")

        val imported = runBlocking { db.recipeDao().getAllList() }
        // Titles are compared as sets, so order does not matter.
        assertEquals(setOf("Tomato Soup", "Pancakes"), imported.map { it.title }.toSet())
        // Decodes a recipe's ingredient JSON into (name, amount) pairs; comparing the sets shows
        // the ingredients survived export and import.
        val ingredients = { r: Recipe -> Json.decodeFromString<List<Ingredient>>(r.ingredientsJson!!).map { it.name to it.amount } }
        assertEquals(recipes.map(ingredients).toSet(), imported.map(ingredients).toSet())
        // Imported recipes are marked for sync.
        assertTrue(imported.all { it.needsSync })
    }

    @Test
    fun wrongInviteCodesShowTheServerError() {
        signIn(newEmail("joiner"))
        openMore()
        rule.onNodeWithText("Shared Space").performScrollTo().performClick()
        // A code the server does not know.
        rule.onNode(hasSetTextAction()).performTextInput("ZZZZZZ")
        rule.onNodeWithText("Join").performScrollTo().performClick()
        waitForText("Invalid invite code")
        rule.onNodeWithText("OK").performClick()
        // Dismissing the error keeps the typed code in the field.
        rule.onNodeWithText("ZZZZZZ").assertExists()

        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Membership Seats").performScrollTo().performClick()
        waitForText("Enter membership invite code")
        rule.onNode(hasSetTextAction()).performTextInput("NOSUCH")
        rule.onNodeWithText("Join").performScrollTo().performClick()
        // Membership codes have their own error text, separate from shared-space codes.
        waitForText("Invalid membership invite code")
    }

    @Test
    fun emptyExportAndBadImportFileShowMessages() {
        openMore()
        rule.onNodeWithText("Export recipes").performScrollTo().performClick()
        // No recipes exist at this point, so export reports that instead of writing a file.
        waitForText("No recipes to export")

        // Text that is not an exported recipe file.
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://docs/bad"), ByteArrayInputStream("not a recipe".toByteArray()))
        rule.onNodeWithText("Import recipes").performScrollTo().performClick()
        answerPicker(shadowOf(rule.activity), Uri.parse("content://docs/bad"))
        waitForText("Import failed")
        // A failed import adds no rows.
        assertTrue(runBlocking { db.recipeDao().getAllList() }.isEmpty())
    }

    /** Plays the system document picker: answers the app's pending request with [uri]. */
    private fun answerPicker(activity: ShadowActivity, uri: Uri) {
        // Waits until the app has launched an activity for result, which is the picker request.
        waitFor("picker started") { activity.peekNextStartedActivityForResult() != null }
        // nextStartedActivityForResult takes the request off the shadow's queue; peek above only
        // looked at it.
        val request = activity.nextStartedActivityForResult.intent
        // Delivers RESULT_OK with the Uri as data to the app's result callback.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the UI settle after the result is handled.
        rule.waitForIdle()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once before any test in the class, so every test finds the server already up.
            TestEnv.ensureServer()
        }
    }
}
