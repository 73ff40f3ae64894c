/*
 * Backs the recipes home with hot state flows over the recipe and cookbook tables, plus filter and
 * selection state held in memory. filteredRecipes combines the recipes with the three filters,
 * while availableTags is derived from recipe labels. Edits go through the DAOs and then
 * AppSyncScheduler. Cookbook changes branch on ownership: own cookbooks are rewritten and pushed,
 * while joined shared ones go through immediate shared-cookbook calls. Cookbook recipe ids are
 * stored as a JSON string list that is decoded on each read.
 */
package com.example.pullit.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.pullit.PullitApp
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Cookbook
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeLabels
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.data.sync.markDirty
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Backs the recipes home: all recipes with their filters and multi-select, the cookbooks in
 * their sort order, and the edits made from the grid, the cookbooks tab and the organise sheet.
 * Every edit is saved with needsSync set and then pushed.
 */
class RecipeListViewModel(app: Application) : AndroidViewModel(app) {

    private val db = AppDatabase.getInstance(app)
    private val recipeDao = db.recipeDao()
    private val cookbookDao = db.cookbookDao()
    /**
     * ignoreUnknownKeys lets labels and id lists carrying extra fields still decode instead of
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val idListSerializer = ListSerializer(String.serializer())

    /**
     * Eager sharing starts collection at construction, so value is current even before any screen
     * collects.
     */
    val recipes: StateFlow<List<Recipe>> = recipeDao.getAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Cookbooks by sortOrder, as the DAO orders them. */
    val cookbooks: StateFlow<List<Cookbook>> = cookbookDao.getAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Imports in flight, shown ahead of the recipes. */
    val generationTasks: StateFlow<List<GenerationTask>> = GenerationTasks.tasks.asStateFlow()

    private val _cookTimeFilter = MutableStateFlow(CookTimeFilter.ANY)
    val cookTimeFilter = _cookTimeFilter.asStateFlow()
    private val _calorieFilter = MutableStateFlow(CalorieFilter.ANY)
    val calorieFilter = _calorieFilter.asStateFlow()
    private val _selectedTags = MutableStateFlow<Set<String>>(emptySet())
    val selectedTags = _selectedTags.asStateFlow()

    /** Every label value that some recipe carries, in first-seen order. */
    val availableTags: StateFlow<List<String>> = recipes
        .map { list -> list.flatMap { labelsOf(it).allValues }.distinct() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The recipes that pass the cook-time and calorie bands and carry every selected tag. */
    val filteredRecipes: StateFlow<List<Recipe>> =
        combine(recipes, _cookTimeFilter, _calorieFilter, _selectedTags) { list, time, kcal, tags ->
            list.filter { recipe ->
                time.matches(cookMinutes(recipe.cookTime)) &&
                    kcal.matches(calorieValue(recipe.calories)) &&
                    (tags.isEmpty() || labelsOf(recipe).allValues.containsAll(tags))
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode = _isSelectionMode.asStateFlow()
    private val _selectedRecipeIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedRecipeIds = _selectedRecipeIds.asStateFlow()

    // ── Filters ───────────────────────────────────────────────────────────

    fun setCookTimeFilter(filter: CookTimeFilter) { _cookTimeFilter.value = filter }
    fun setCalorieFilter(filter: CalorieFilter) { _calorieFilter.value = filter }

    fun toggleTag(tag: String) {
        // Flips one tag's membership; the set never holds a tag twice.
        _selectedTags.value = if (tag in _selectedTags.value) _selectedTags.value - tag else _selectedTags.value + tag
    }

    fun clearFilters() {
        _cookTimeFilter.value = CookTimeFilter.ANY
        _calorieFilter.value = CalorieFilter.ANY
        _selectedTags.value = emptySet()
    }

    // ── Selection ─────────────────────────────────────────────────────────

    /** Adds the recipe to the selection or takes it out; selecting turns selection mode on. */
    fun toggleSelection(recipeId: String) {
        // The mode switches on even when this removes the last id, leaving selection mode with
        // nothing selected until exitSelection.
        _isSelectionMode.value = true
        _selectedRecipeIds.value = if (recipeId in _selectedRecipeIds.value) _selectedRecipeIds.value - recipeId
            else _selectedRecipeIds.value + recipeId
    }

    fun exitSelection() {
        _isSelectionMode.value = false
        _selectedRecipeIds.value = emptySet()
    }

    // ── Recipe edits ──────────────────────────────────────────────────────

    fun toggleFavorite(recipe: Recipe) = viewModelScope.launch {
        // The row is written before the push is queued, so the push finds it marked.
        recipeDao.upsert(recipe.copy(favorited = !recipe.favorited).markDirty())
        AppSyncScheduler.enqueuePush()
    }

    fun updateRecipeLabels(recipeId: String, labels: RecipeLabels) = viewModelScope.launch {
        // An id with no row does nothing.
        val recipe = recipeDao.getById(recipeId) ?: return@launch
        recipeDao.upsert(recipe.copy(labelsJson = json.encodeToString(RecipeLabels.serializer(), labels)).markDirty())
        AppSyncScheduler.enqueuePush()
    }

    /** Deletes the selected recipes here and on the server, then leaves selection mode. */
    suspend fun deleteSelected() {
        // The ids are copied before the suspending calls, so a selection change during the delete
        // does not alter which recipes go.
        val ids = _selectedRecipeIds.value.toList()
        deleteRecipesLocally(ids)
        AppSyncScheduler.deleteRecipes(ids)
        exitSelection()
    }

    /** Deletes one recipe here and on the server. */
    suspend fun deleteRecipe(recipeId: String) {
        deleteRecipesLocally(listOf(recipeId))
        AppSyncScheduler.deleteRecipe(recipeId)
    }

    /**
     * The local part of a recipe delete, which also runs signed out (the server delete then does
     * nothing): the rows go, and so do their ids in the cookbooks' recipe lists. Only the user's
     * own cookbooks are marked for push; a joined shared cookbook belongs to its owner.
     */
    private suspend fun deleteRecipesLocally(ids: List<String>) {
        recipeDao.deleteByIds(ids)
        // Example: a cookbook listing a, b, c with b deleted is saved with a, c; cookbooks holding
        // none of the ids are left untouched.
        cookbookDao.getAllList().filter { cookbook -> recipeIdsOf(cookbook).any { it in ids } }.forEach { cookbook ->
            val kept = cookbook.copy(recipeIdsJson = encodeIds(recipeIdsOf(cookbook) - ids.toSet()))
            // A joined cookbook is only written locally, without needsSync, so no push is queued
            // for it.
            if (isJoined(cookbook)) cookbookDao.upsert(kept) else saveCookbook(kept)
        }
    }

    /** Deletes the cookbook here and on the server; its recipes stay. */
    suspend fun deleteCookbook(cookbookId: String) {
        cookbookDao.deleteById(cookbookId)
        AppSyncScheduler.deleteCookbook(cookbookId)
    }

    // ── Cookbook edits ────────────────────────────────────────────────────

    fun addRecipeToCookbook(recipeId: String, cookbookId: String) = viewModelScope.launch {
        addToCookbook(cookbookId, listOf(recipeId))
    }

    fun removeRecipeFromCookbook(recipeId: String, cookbookId: String) = viewModelScope.launch {
        val cookbook = cookbookDao.getById(cookbookId) ?: return@launch
        // For a joined cookbook the local row is left as is; the shared call makes the change
        // directly.
        if (isJoined(cookbook)) AppSyncScheduler.removeRecipeFromJoinedSharedCookbookNow(recipeId, cookbookId)
        else saveCookbook(cookbook.copy(recipeIdsJson = encodeIds(recipeIdsOf(cookbook) - recipeId)))
    }

    /** Creates a cookbook at the end of the list, holding [recipeId] when one is given. */
    fun createCookbookWithTags(title: String, recipeId: String?, tags: List<String>) = viewModelScope.launch {
        val cookbook = Cookbook(
            id = UUID.randomUUID().toString(),
            title = title,
            recipeIdsJson = encodeIds(listOfNotNull(recipeId)),
            tagsJson = encodeIds(tags),
            ownerUserId = runCatching { PullitApp.get().authManager.currentUserId }.getOrNull(),
            sortOrder = (cookbookDao.getAllList().maxOfOrNull { it.sortOrder } ?: -1) + 1,
        )
        saveCookbook(cookbook)
    }

    /** Adds every selected recipe to the cookbook, then leaves selection mode. */
    suspend fun addSelectedToCookbook(cookbookId: String) {
        // The selection is read once here; exitSelection follows only after the add has finished.
        addToCookbook(cookbookId, _selectedRecipeIds.value.toList())
        exitSelection()
    }

    /**
     * Stores the given id order as each cookbook's sortOrder; only changed cookbooks are saved.
     * The server has no order column, so nothing is marked for push.
     */
    fun reorderCookbooks(orderedIds: List<String>) = viewModelScope.launch {
        val byId = cookbookDao.getAllList().associateBy { it.id }
        // Example: stored orders a=0, b=1, c=2 and orderedIds b, a, c yield b=0 and a=1; c keeps 2
        // and is skipped, and unknown ids are dropped.
        val changed = orderedIds.mapIndexedNotNull { index, id ->
            byId[id]?.takeIf { it.sortOrder != index }?.copy(sortOrder = index)
        }
        // An unchanged order writes nothing.
        if (changed.isEmpty()) return@launch
        cookbookDao.upsertAll(changed)
    }

    private suspend fun addToCookbook(cookbookId: String, recipeIds: List<String>) {
        val cookbook = cookbookDao.getById(cookbookId) ?: return
        val current = recipeIdsOf(cookbook)
        // Already present ids are skipped; new ones are appended after the current ids, keeping
        // the stored order.
        val added = recipeIds.filter { it !in current }
        // For a joined cookbook each new id is sent separately and the local row is not rewritten.
        if (isJoined(cookbook)) added.forEach { AppSyncScheduler.addRecipeToJoinedSharedCookbookNow(it, cookbookId) }
        else if (added.isNotEmpty()) saveCookbook(cookbook.copy(recipeIdsJson = encodeIds(current + added)))
    }

    /** A shared cookbook joined from another user: its changes go through the shared-cookbook calls. */
    private fun isJoined(cookbook: Cookbook): Boolean {
        val userId = runCatching { PullitApp.get().authManager.currentUserId }.getOrNull()
        // Signed out (null user) with an owner set counts as joined, since null never equals that
        // owner.
        return cookbook.ownerUserId != null && cookbook.ownerUserId != userId
    }

    private suspend fun saveCookbook(cookbook: Cookbook) {
        // Every save stamps needsSync and the current time, then queues a push.
        cookbookDao.upsert(cookbook.copy(needsSync = true, updatedAt = System.currentTimeMillis()))
        AppSyncScheduler.enqueuePush()
    }

    private fun encodeIds(ids: List<String>): String = json.encodeToString(idListSerializer, ids)

    /** The cookbook's recipe ids in their stored order; empty when missing or unreadable. */
    fun recipeIdsOf(cookbook: Cookbook): List<String> =
        cookbook.recipeIdsJson?.let { runCatching { json.decodeFromString(idListSerializer, it) }.getOrNull() }.orEmpty()

    /**
     * A null or unreadable label field becomes empty labels, so that recipe carries no tags and
     * fails any tag filter.
     */
    private fun labelsOf(recipe: Recipe): RecipeLabels =
        recipe.labelsJson?.let { runCatching { json.decodeFromString(RecipeLabels.serializer(), it) }.getOrNull() }
            ?: RecipeLabels()

    companion object {
        // Hours allow a decimal part, so 1.5 h reads as 1.5; both patterns ignore case.
        private val hoursRegex = Regex("""(\d+(?:\.\d+)?)\s*(?:h|hr|hrs|hour|hours|小时|小時)""", RegexOption.IGNORE_CASE)
        private val minutesRegex = Regex("""(\d+)\s*(?:m|min|mins|minute|minutes|分)""", RegexOption.IGNORE_CASE)
        private val numberRegex = Regex("""\d+""")

        /**
         * Minutes in a cook-time text: "1 hour 20 min" and "1h20m" give 80, "45分钟" gives 45, a
         * bare "30" counts as minutes. Null when the text holds no number.
         */
        fun cookMinutes(text: String?): Int? {
            if (text.isNullOrBlank()) return null
            // find takes the first match only: in 1h20m the hours pattern finds 1h and the minutes
            // pattern finds 20m.
            val hours = hoursRegex.find(text)?.groupValues?.get(1)?.toDoubleOrNull()
            val minutes = minutesRegex.find(text)?.groupValues?.get(1)?.toIntOrNull()
            // With no unit the first bare number is used as minutes; text with no digits gives
            // null.
            if (hours == null && minutes == null) return numberRegex.find(text)?.value?.toIntOrNull()
            // Hours are converted to minutes and rounded before the minutes are added, so 1.5 h
            // gives 90 and 1h20m gives 60 + 20 = 80.
            return ((hours ?: 0.0) * 60).roundToInt() + (minutes ?: 0)
        }

        /** Kilocalories in a calorie text such as "450 kcal"; null when it holds no positive number. */
        fun calorieValue(text: String?): Int? =
            Nutrition.parseNumericValue(text.orEmpty()).takeIf { it > 0 }?.roundToInt()
    }
}
