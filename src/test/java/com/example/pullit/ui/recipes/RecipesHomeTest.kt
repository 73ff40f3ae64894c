/*
 * Runs MainActivity under Robolectric with the Compose test rule to drive the recipe grid, its
 * filters, multi-select delete and add-to-cookbook, and the cookbooks tab. The results are checked
 * in the Room database and in SupabaseStub's in-memory tables. Each test starts from seed(), which
 * empties every table and inserts three fixed recipes plus any cookbooks given. Signing in hands
 * the local rows to the account and pushes them, so tests that check the server sign in after
 * seeding. signOut runs after every test, and the server is started once for the class before any
 * test runs.
 */
package com.example.pullit.ui.recipes

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.MainActivity
import com.example.pullit.PullitApp
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.service.SharedCookbookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SupabaseStub

/** The recipe list and the cookbooks, run from MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class RecipesHomeTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val db get() = AppDatabase.getInstance(PullitApp.get())

    /**
     * The three recipes give the filter tests fixed values of 10, 45 and 120 minutes and 250, 650
     * and 900 kcal, so only Quick Salad is under 300 kcal.
     */
    private fun seed(vararg cookbooks: Cookbook) = runBlocking {
        // Room refuses clearAllTables on the main thread, which is the test thread under
        // Robolectric, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        db.recipeDao().upsertAll(
            listOf(
                Recipe(id = "r1", title = "Quick Salad", cookTime = "10 min", calories = "250 kcal"),
                Recipe(id = "r2", title = "Pasta Bake", cookTime = "45 min", calories = "650 kcal"),
                Recipe(id = "r3", title = "Slow Roast", cookTime = "2 hours", calories = "900 kcal"),
            )
        )
        cookbooks.forEach { db.cookbookDao().upsert(it) }
    }

    /**
     * The joined-cookbook test also calls this midway through to switch accounts.
     */
    @After
    fun signOut() = runBlocking { PullitApp.get().authManager.signOut() }

    /** Share and official import are per account on the stand-in, so these tests sign in first. */
    private fun signIn(email: String) = runBlocking { PullitApp.get().authManager.signIn(email, "secret1") }

    /**
     * The text must match a node's whole text, and waitUntil throws if none appears within 10 s.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Idles the main looper on each try, so the view model's coroutines on Main get to run.
    private fun waitForDb(check: suspend () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); runBlocking { check() } }

    /** The ids in [table] on the Supabase stand-in. */
    private fun serverIds(table: String) =
        SupabaseStub.rows(table).let { rows -> synchronized(rows) { rows.map { it["id"]?.jsonPrimitive?.content } } }

    /** Long-presses the cookbook's row and drags it down by a quarter more than [dy]. */
    private fun dragCookbook(title: String, dy: Float) = rule.onNodeWithText(title).performTouchInput {
        down(center)
        // Holding for a second before moving makes the gesture a long press, which starts the drag
        // instead of a scroll.
        advanceEventTime(1_000)
        // Ten steps of dy / 8 add up to 1.25 × dy: with dy = 100 px the row ends 125 px lower.
        repeat(10) { moveBy(Offset(0f, dy / 8)) }
        up()
    }

    private fun openCookbooksTab() {
        rule.onNodeWithText("Cookbooks").performClick()
    }

    @Test
    fun gridShowsEverySavedRecipeAndFavouriteIsSaved() {
        seed()
        waitForText("Slow Roast")
        listOf("Quick Salad", "Pasta Bake", "Slow Roast").forEach { rule.onAllNodesWithText(it).assertCountEquals(1) }
        // The newest recipes come first, so the first heart is one of the three.
        rule.onAllNodesWithContentDescription("Favorites")[0].performClick()
        // Exactly one of the three must be both favorited and marked needsSync, so one tap changed
        // one row and queued it for upload.
        waitForDb { db.recipeDao().getAllList().count { it.id in setOf("r1", "r2", "r3") && it.favorited && it.needsSync } == 1 }
    }

    @Test
    fun calorieFilterKeepsMatchingRecipesAndItsChipClearsIt() {
        seed()
        waitForText("Slow Roast")
        rule.onNodeWithContentDescription("Filters").performClick()
        rule.onNodeWithText("Under 300 kcal").performClick()
        // Waits for the 900 kcal recipe to leave the grid before checking the others, because the
        // list updates some time after the click.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Slow Roast").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Pasta Bake").assertCountEquals(0)
        rule.onAllNodesWithText("Quick Salad").assertCountEquals(1)
        // The active filter shows as a chip whose remove control carries this description, and
        // removing it brings all three recipes back.
        rule.onNodeWithContentDescription("Remove Under 300 kcal").performClick()
        waitForText("Slow Roast")
        rule.onAllNodesWithText("Pasta Bake").assertCountEquals(1)
    }

    @Test
    fun longPressTwoAndAddThemToACookbook() {
        seed(Cookbook(id = "cb1", title = "Weeknight", recipeIdsJson = "[]", sortOrder = 0))
        waitForText("Slow Roast")
        rule.onNodeWithText("Quick Salad").performTouchInput { longClick() }
        rule.onNodeWithText("Pasta Bake").performTouchInput { longClick() }
        // Two long presses put the grid into selection mode with both recipes counted.
        rule.onNodeWithText("2 selected").assertExists()
        rule.onNodeWithText("Add to Cookbook").performClick()
        rule.onNodeWithText("Weeknight").performClick()
        waitForDb {
            val cookbook = db.cookbookDao().getById("cb1")
            cookbook != null && cookbook.needsSync &&
                cookbook.recipeIdsJson.orEmpty().let { "r1" in it && "r2" in it && "r3" !in it }
        }
    }

    @Test
    fun longPressTwoAndDeleteThemHereAndOnTheServerAfterACancel() {
        seed()
        // The first sign-in hands the seeded recipes to the account and pushes them.
        signIn("recipe-deleter@example.com")
        // Checked before deleting, so that the later absence of the ids on the server proves the
        // delete reached it.
        assertTrue(serverIds("recipes").containsAll(listOf("r1", "r2", "r3")))
        waitForText("Slow Roast")
        rule.onNodeWithText("Quick Salad").performTouchInput { longClick() }
        rule.onNodeWithText("Pasta Bake").performTouchInput { longClick() }
        rule.onNodeWithText("Delete selected").performClick()
        rule.onNodeWithText("Cancel").performClick()
        // Cancel must leave all three recipes in the database.
        assertEquals(3, runBlocking { db.recipeDao().getAllList().size })
        rule.onNodeWithText("Delete selected").performClick()
        rule.onNodeWithText("Delete 2 recipes? This cannot be undone.").assertExists()
        // onNodeWithText matches the whole text by default, so this finds the dialog's button and
        // not Delete selected.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Quick Salad").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("Pasta Bake").assertCountEquals(0)
        rule.onAllNodesWithText("Slow Roast").assertCountEquals(1)
        // Only the two selected ids leave the server's recipes table, and r3 stays.
        waitForDb { serverIds("recipes").let { "r1" !in it && "r2" !in it && "r3" in it } }
    }

    @Test
    fun draggingACookbookBelowAnotherKeepsTheOrderAfterRestart() {
        seed(
            Cookbook(id = "a", title = "Alpha", sortOrder = 0),
            Cookbook(id = "b", title = "Beta", sortOrder = 1),
            Cookbook(id = "c", title = "Gamma", sortOrder = 2),
        )
        waitForText("Slow Roast")
        openCookbooksTab()
        waitForText("Gamma")
        // The vertical distance between the tops of two adjacent rows, used as the height of one
        // row.
        val rowHeight = rule.onNodeWithText("Beta").fetchSemanticsNode().let {
            it.positionInRoot.y - rule.onNodeWithText("Alpha").fetchSemanticsNode().positionInRoot.y
        }
        // Moves Alpha 1.25 rows down so that it ends below Beta.
        dragCookbook("Alpha", rowHeight)
        rule.waitForIdle()
        waitForDb {
            db.cookbookDao().getAllList().filter { it.id in setOf("a", "b", "c") }.sortedBy { it.sortOrder }.map { it.id } == listOf("b", "a", "c")
        }

        // Recreating the activity makes the list load again from the database, so the order shown
        // must come from the saved sortOrder.
        rule.activityRule.scenario.recreate()
        openCookbooksTab()
        waitForText("Gamma")
        // Sorts the titles by their on-screen y, which lists them from top to bottom.
        val top = listOf("Alpha", "Beta", "Gamma").sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(listOf("Beta", "Alpha", "Gamma"), top)
    }

    @Test
    fun recipeAddedToAJoinedCookbookStaysTheOwnersAndTheDraggedOrderOutlastsAPull() {
        // A shares a cookbook of A's own.
        runBlocking {
            withContext(Dispatchers.IO) { db.clearAllTables() }
            // The row is marked needsSync so that the owner's sign-in uploads it.
            db.cookbookDao().upsert(Cookbook(id = "cb-family", title = "Family Dinners", recipeIdsJson = "[]", needsSync = true))
        }
        signIn("cookbook-owner@example.com")
        val ownerId = PullitApp.get().authManager.currentUserId
        // The invite code is made while signed in as the owner, who is the only user allowed to
        // share the cookbook.
        val code = runBlocking { SharedCookbookService.createShare("cb-family") }.inviteCode
        signOut()
        // B joins it by its code and adds a recipe of B's from the organise sheet.
        seed(Cookbook(id = "cb-mine", title = "Mine", sortOrder = 0, needsSync = true), Cookbook(id = "cb-later", title = "Later", sortOrder = 1, needsSync = true))
        signIn("cookbook-joiner@example.com")
        runBlocking { SharedCookbookService.join(code) }
        waitForText("Quick Salad")
        rule.onNodeWithText("Quick Salad").performClick()
        rule.onNodeWithContentDescription("Add to Cookbook").performClick()
        waitForText("Family Dinners")
        // Several Add buttons can show at once. The one whose siblings include the Family Dinners
        // text sits in that cookbook's row, and it is scrolled into view before the click.
        rule.onNode(hasText("Add") and hasAnySibling(hasText("Family Dinners"))).performScrollTo().performClick()
        waitForDb { "r1" in db.cookbookDao().getById("cb-family")?.recipeIdsJson.orEmpty() }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.activity.onBackPressedDispatcher.onBackPressed()

        // B drags it below B's own cookbooks.
        openCookbooksTab()
        waitForText("Later")
        // The drag goes 1.25 times this distance, which carries Family Dinners past Later.
        val distance = rule.onNodeWithText("Later").fetchSemanticsNode().positionInRoot.y -
            rule.onNodeWithText("Family Dinners").fetchSemanticsNode().positionInRoot.y
        dragCookbook("Family Dinners", distance)
        rule.waitForIdle()
        val order = suspend { db.cookbookDao().getAllList().sortedBy { it.sortOrder }.map { it.id } }
        waitForDb { order() == listOf("cb-mine", "cb-later", "cb-family") }
        // A pull from the server must not reset the dragged order of a joined cookbook.
        runBlocking { AppSyncScheduler.pullNow() }
        assertEquals(listOf("cb-mine", "cb-later", "cb-family"), runBlocking { order() })

        // On the stand-in the cookbook is still A's and holds the recipe; A's pull shows it there.
        val onServer = SupabaseStub.rows("cookbooks").let { rows -> synchronized(rows) { rows.single { it["id"]?.jsonPrimitive?.content == "cb-family" } } }
        // B's edit did not change the owner: the server row's user_id is still A's.
        assertEquals(ownerId, onServer["user_id"]?.jsonPrimitive?.content)
        signOut()
        // With the local tables empty, the cookbook and the recipe can only come back through the
        // owner's pull.
        runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }
        signIn("cookbook-owner@example.com")
        // The cookbook's list must hold exactly one id, and the recipe that B added must exist
        // locally for A.
        waitForDb { db.cookbookDao().getById("cb-family")?.recipeIdsJson == """["r1"]""" && db.recipeDao().getById("r1") != null }
    }

    @Test
    fun sharingACookbookSendsTheInviteTextWithTheStandInsCode() {
        signIn("sharing-cook@example.com")
        seed(Cookbook(id = "cb-share", title = "Family Dinners", sortOrder = 0, needsSync = true))
        openCookbooksTab()
        waitForText("Family Dinners")
        rule.onNodeWithContentDescription("Share Recipe").performClick()
        // Sharing opens a chooser activity, and the wait ends once Robolectric has recorded a
        // started activity.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Fetching the code again returns the one already made for this cookbook, and the message
        // must contain it.
        val code = runBlocking { SharedCookbookService.share("cb-share") }!!.inviteCode
        assertTrue(text, code in text && "Family Dinners" in text)
    }

    @Test
    fun officialSheetImportsTheChosenRecipes() {
        signIn("official-cook@example.com")
        seed()
        openCookbooksTab()
        rule.onNodeWithText("Official Picks").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Import selected").fetchSemanticsNodes().isNotEmpty() }
        // More than one node can carry this text, so the first one is clicked.
        rule.onAllNodesWithText("Import selected")[0].performClick()
        // The sheet closes onto the imported cookbook, which the pull has filled.
        waitForDb {
            val cookbook = db.cookbookDao().getAllList().firstOrNull { it.title == "Home Classics" }
            // Recipe ids are matched as substrings of the cookbook's JSON id list.
            val titles = db.recipeDao().getAllList().filter { it.id in cookbook?.recipeIdsJson.orEmpty() }.map { it.title }
            "Tomato and Egg Stir-Fry" in titles && "Garlic Greens" in titles
        }
        waitForText("Garlic Greens")
    }

    @Test
    fun cookbookDetailListsItsRecipesAndOpensOne() {
        // The cookbook holds only r2 and r1, so its detail must list Pasta Bake and Quick Salad
        // but not Slow Roast.
        seed(Cookbook(id = "cb1", title = "Weeknight", recipeIdsJson = """["r2","r1"]""", sortOrder = 0))
        waitForText("Slow Roast")
        openCookbooksTab()
        rule.onNodeWithText("Weeknight").performClick()
        waitForText("Pasta Bake")
        rule.onAllNodesWithText("Quick Salad").assertCountEquals(1)
        rule.onAllNodesWithText("Slow Roast").assertCountEquals(0)
        rule.onNodeWithText("Pasta Bake").performClick()
        // The Ingredients heading shows that the recipe's own screen opened.
        waitForText("Ingredients")
    }

    @Test
    fun cookbookDeletedFromItsDetailIsGoneHereAndOnTheServerWhileItsRecipesStay() {
        // Seeded before sign-in, so that sign-in pushes cb-gone and r1 to the server.
        seed(Cookbook(id = "cb-gone", title = "Weeknight", recipeIdsJson = """["r1"]""", sortOrder = 0))
        signIn("cookbook-deleter@example.com")
        assertTrue("cb-gone" in serverIds("cookbooks"))
        openCookbooksTab()
        rule.onNodeWithText("Weeknight").performClick()
        waitForText("Quick Salad")
        rule.onNodeWithContentDescription("Delete").performClick()
        // The first Delete is the toolbar icon, found by its description, and the second is the
        // confirm button, found by its text.
        rule.onNodeWithText("Delete").performClick()
        waitForDb { db.cookbookDao().getById("cb-gone") == null && "cb-gone" !in serverIds("cookbooks") }
        // Back on the grid, the cookbook's recipe is still there.
        waitForText("Quick Salad")
        // Deleting the cookbook removed none of the recipes from the server.
        assertTrue(serverIds("recipes").containsAll(listOf("r1", "r2", "r3")))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            TestEnv.ensureServer()
        }
    }
}
