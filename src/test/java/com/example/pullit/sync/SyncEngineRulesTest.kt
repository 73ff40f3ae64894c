/*
 * Checks the pull and push rules of SyncEngine by pairing the real Room database with FakeRemote,
 * an in-memory RemoteDataSource that returns whatever lists the test sets. Each test clears the
 * local tables first, seeds local rows and the fake's lists, runs pullAll or pushAll for user u1,
 * and reads the result back through the DAOs. The prune test flips failRecipeUpserts so that a
 * dirty draft stays dirty across a pull. Date parsing and formatting are tested as plain
 * functions.
 */
package com.example.pullit.sync

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.pullit.TestEnv
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.CookingLog
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.sync.RemoteDataSource
import com.example.pullit.data.sync.SupabaseCookbook
import com.example.pullit.data.sync.SupabaseCookbookRecipe
import com.example.pullit.data.sync.SupabaseCookingLog
import com.example.pullit.data.sync.SupabaseGroceryItem
import com.example.pullit.data.sync.SupabaseMealPlanItem
import com.example.pullit.data.sync.SupabaseRecipe
import com.example.pullit.data.sync.SupabaseSharedCookbookShare
import com.example.pullit.data.sync.SyncEngine
import com.example.pullit.data.sync.formatSupabaseDate
import com.example.pullit.data.sync.parseSupabaseDate
import com.example.pullit.service.CookingLogPhotoUploaderImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** The rules SyncEngine rests on, against an in-memory server and the real local database. */
@RunWith(AndroidJUnit4::class)
class SyncEngineRulesTest {
    /** Answers what the test put in; writes and deletes are dropped (recipe upserts fail on request). */
    private class FakeRemote : RemoteDataSource {
        /**
         * When set, upsertRecipes throws, so any dirty recipe keeps needsSync after a push
         * attempt.
         */
        var failRecipeUpserts = false
        /**
         * Returned by fetchRecipes whatever userId is asked for.
         */
        var recipes = listOf<SupabaseRecipe>()
        /**
         * Returned by fetchRecipesByIds, filtered to the ids the engine asks for.
         */
        var recipesById = listOf<SupabaseRecipe>()
        var cookbooks = listOf<SupabaseCookbook>()
        var joinRows = listOf<SupabaseCookbookRecipe>()

        /**
         * The userId argument is ignored; every user gets the same list.
         */
        override suspend fun fetchRecipes(userId: String) = recipes
        override suspend fun fetchSharedRecipes(groupId: String) = emptyList<SupabaseRecipe>()
        override suspend fun fetchRecipesByIds(ids: List<String>) = recipesById.filter { it.id in ids }
        override suspend fun fetchCookbooks(userId: String) = cookbooks
        override suspend fun fetchCookbooksByIds(ids: List<String>) = emptyList<SupabaseCookbook>()
        override suspend fun fetchCookbookRecipes(userId: String) = joinRows
        override suspend fun fetchCookbookRecipesForCookbooks(cookbookIds: List<String>) = emptyList<SupabaseCookbookRecipe>()
        override suspend fun fetchMealPlanItems(userId: String) = emptyList<SupabaseMealPlanItem>()
        override suspend fun fetchSharedMealPlanItems(groupId: String) = emptyList<SupabaseMealPlanItem>()
        override suspend fun fetchGroceryItems(userId: String) = emptyList<SupabaseGroceryItem>()
        override suspend fun fetchSharedGroceryItems(groupId: String) = emptyList<SupabaseGroceryItem>()
        override suspend fun fetchCookingLogs(userId: String) = emptyList<SupabaseCookingLog>()
        override suspend fun fetchActiveSharedCookbookShares() = emptyList<SupabaseSharedCookbookShare>()
        /**
         * error throws IllegalStateException, and the engine's push has to survive it.
         */
        override suspend fun upsertRecipes(rows: List<SupabaseRecipe>) {
            if (failRecipeUpserts) error("offline")
        }
        override suspend fun upsertCookbooks(rows: List<SupabaseCookbook>) {}
        override suspend fun upsertCookbookRecipes(rows: List<SupabaseCookbookRecipe>) {}
        override suspend fun upsertMealPlanItems(rows: List<SupabaseMealPlanItem>) {}
        override suspend fun upsertGroceryItems(rows: List<SupabaseGroceryItem>) {}
        override suspend fun upsertCookingLogs(rows: List<SupabaseCookingLog>) {}
        override suspend fun deleteRecipe(id: String, userId: String) {}
        override suspend fun deleteCookbook(id: String, userId: String) {}
        override suspend fun deleteCookbookRecipe(cookbookId: String, recipeId: String) {}
        override suspend fun deleteCookbookRecipesFor(cookbookId: String, userId: String) {}
        override suspend fun deleteMealPlanItem(id: String, userId: String) {}
        override suspend fun deleteGroceryItems(ids: List<String>, userId: String) {}
        override suspend fun deleteAllGroceryItems(userId: String) {}
        override suspend fun deleteCookingLog(id: String, userId: String) {}
    }

    private val user = "u1"
    private lateinit var db: AppDatabase
    private val remote = FakeRemote()
    /**
     * A new SyncEngine on every use, all sharing the same db and remote.
     */
    private val engine get() = SyncEngine(db, remote)

    companion object {
        // Before the app starts: the storage client reads the server setting once.
        @BeforeClass
        @JvmStatic
        fun server() {
            TestEnv.ensureServer()
        }
    }

    @Before
    fun setUp() = runBlocking {
        // The database instance persists within the sandbox, so each test starts from cleared
        // tables.
        db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())
        withContext(Dispatchers.IO) { db.clearAllTables() }
    }

    /**
     * A clean row owned by u1 with a title derived from the id.
     */
    private fun serverRecipe(id: String) = SupabaseRecipe(id = id, userId = user, title = "Recipe $id")

    @Test
    fun anEmptyFetchPrunesNothingAndAFetchWithIdsPrunesOnlyCleanOwnRows() = runBlocking {
        db.recipeDao().upsertAll(
            listOf(
                Recipe(id = "old", title = "Old", ownerUserId = user),
                Recipe(id = "draft", title = "Draft", ownerUserId = user, needsSync = true),
                Recipe(id = "theirs", title = "Theirs", ownerUserId = "u2"),
                Recipe(id = "group", title = "Group", ownerUserId = user, groupId = "g1"),
            )
        )
        // Upserts fail from here on, so the draft cannot be pushed in either pull below.
        remote.failRecipeUpserts = true
        // fetchRecipes answers an empty list, and the assertion shows that nothing is deleted,
        // clean own rows included.
        engine.pullAll(user)
        assertEquals(setOf("old", "draft", "theirs", "group"), db.recipeDao().getAllList().map { it.id }.toSet())

        remote.recipes = listOf(serverRecipe("new"))
        // Now the server returns only new. old is clean, owned by u1 and not returned, so it is
        // pruned; draft is still dirty, theirs has another owner, and group carries a group id, so
        // all three stay.
        engine.pullAll(user)
        // The draft could not be pushed, so it is still dirty and survives the prune.
        assertEquals(setOf("new", "draft", "theirs", "group"), db.recipeDao().getAllList().map { it.id }.toSet())
    }

    @Test
    fun cookbookListsKeepOnlyJoinRowsWhoseRecipeTheServerReturned() = runBlocking {
        db.cookbookDao().upsertAll(
            listOf(
                Cookbook(id = "cb", title = "Mine", recipeIdsJson = """["x"]""", ownerUserId = user),
                Cookbook(id = "empty", title = "Empty", recipeIdsJson = """["x"]""", ownerUserId = user),
            )
        )
        // a and b come from the user's recipe fetch, and c is reachable only through
        // fetchRecipesByIds.
        remote.recipes = listOf(serverRecipe("a"), serverRecipe("b"))
        remote.recipesById = listOf(serverRecipe("c"))
        remote.cookbooks = listOf(SupabaseCookbook(id = "cb", userId = user, title = "Mine"), SupabaseCookbook(id = "empty", userId = user, title = "Empty"))
        // Join rows for cb name a, c and d. a was fetched, c is fetched by id, and d is returned
        // by neither, so cb should end with a and c only.
        remote.joinRows = listOf("a", "c", "d").map { SupabaseCookbookRecipe("cb", it) }

        engine.pullAll(user)

        assertEquals("""["a","c"]""", db.cookbookDao().getById("cb")!!.recipeIdsJson)
        // The server has no join rows for this cookbook, so its local list ["x"] is replaced by an
        // empty one.
        assertEquals("[]", db.cookbookDao().getById("empty")!!.recipeIdsJson)
        // d is never stored, and c is stored even though only the join row named it.
        assertEquals(setOf("a", "b", "c"), db.recipeDao().getAllList().map { it.id }.toSet())
    }

    @Test
    fun aCookingLogPhotoThatFailsToUploadStaysStagedBesideTheUploadedOne() = runBlocking {
        val photo = Base64.encodeToString(byteArrayOf(7, 8, 9), Base64.NO_WRAP)
        // The second staged photo is cut short, so it can't be decoded and its upload fails.
        val staged = """["$photo","A"]"""
        db.cookingLogDao().upsert(CookingLog(id = "l1", recipeId = "r1", localPhotosJson = staged, needsSync = true))
        // Uses the real photo uploader against the stub storage, while all other remote calls go
        // to the fake.
        SyncEngine(db, remote, cookingLogPhotoUploader = CookingLogPhotoUploaderImpl()).pushAll(user)
        val log = db.cookingLogDao().getAllList().single()
        // The decodable photo at index 0 is uploaded and its URL recorded.
        assertTrue(log.photoPathsJson!!.contains("/u1/r1/cooking-log-l1-0.jpg"))
        // localPhotosJson is left exactly as staged, valid photo included, so the failed one is
        // still there to retry.
        assertEquals(staged, log.localPhotosJson)
    }

    @Test
    fun serverDatesParseInEveryFormItSendsAndGarbageGivesNull() {
        val expected = 1_714_557_600_123L // 2024-05-01T10:00:00.123Z
        assertEquals(expected, parseSupabaseDate("2024-05-01T10:00:00.123Z"))
        assertEquals(expected, parseSupabaseDate("2024-05-01T12:00:00.123+02:00"))
        // Without a fractional part the result is whole seconds, 123 ms below expected.
        assertEquals(expected - 123, parseSupabaseDate("2024-05-01 10:00:00+00"))
        assertEquals(expected - 123, parseSupabaseDate("2024-05-01T10:00:00Z"))
        // Postgres sends microseconds, and drops trailing zeros.
        assertEquals(expected, parseSupabaseDate("2024-05-01T10:00:00.123456+00:00"))
        // One fractional digit, .5, is read as 500 ms.
        assertEquals(expected - 123 + 500, parseSupabaseDate("2024-05-01 10:00:00.5+00"))
        assertNull(parseSupabaseDate("yesterday"))
        // A blank string gives null, like other unparseable text.
        assertNull(parseSupabaseDate(" "))
        // Formatting writes UTC with Z and three millisecond digits.
        assertEquals("2024-05-01T10:00:00.123Z", formatSupabaseDate(expected))
    }
}
