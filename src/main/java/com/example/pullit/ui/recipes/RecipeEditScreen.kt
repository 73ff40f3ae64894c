package com.example.pullit.ui.recipes

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Ingredient
import com.example.pullit.data.model.Nutrition
import com.example.pullit.data.model.Recipe
import com.example.pullit.data.model.RecipeNutritionCalculator
import com.example.pullit.data.model.Step
import com.example.pullit.data.sync.AppSyncScheduler
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Edits a recipe's title, ingredients (with sections) and steps (text, order, images). The
 * nutrition follows the ingredient edits through [RecipeNutritionCalculator]; Save stores the
 * recipe with needsSync set, pushes it and goes back.
 */
@Composable
fun RecipeEditScreen(recipeId: String, navController: NavHostController) {
    val context = LocalContext.current
    val recipeDao = remember { AppDatabase.getInstance(context).recipeDao() }
    var recipe by remember { mutableStateOf<Recipe?>(null) }
    LaunchedEffect(recipeId) { recipe = recipeDao.getById(recipeId) }
    val loaded = recipe ?: return
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()

    val originalIngredients = remember(loaded) { recipeIngredients(loaded) }
    val baseNutrition = remember(loaded) { recipeNutrition(loaded) }
    var title by remember(loaded) { mutableStateOf(loaded.title) }
    val ingredientsState = remember(loaded) { mutableStateOf(originalIngredients) }
    val stepsState = remember(loaded) { mutableStateOf(recipeSteps(loaded)) }
    val expandedSections = remember(loaded) { mutableStateOf(setOf<Int>()) }
    val stepImagePickerIndex = remember { mutableIntStateOf(-1) }
    // Picked images are added to the step that opened the picker, up to four per step.
    val stepImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4)) { uris: List<Uri> ->
        val list = stepsState.value.toMutableList()
        val index = stepImagePickerIndex.intValue
        if (index in list.indices && uris.isNotEmpty()) {
            list[index] = list[index].copy(imageUrls = (list[index].imageUrls + uris.map { it.toString() }).take(4))
            stepsState.value = list
        }
    }

    val ingredients = ingredientsState.value
    val steps = stepsState.value
    // Amount edits scale each row's kcal; the per-serving nutrition is worked out from them.
    val adjustedIngredients = remember(ingredients) { RecipeNutritionCalculator.ingredients(ingredients, originalIngredients) }
    val nutrition = remember(adjustedIngredients) {
        RecipeNutritionCalculator.nutrition(baseNutrition, adjustedIngredients, originalIngredients, loaded.servings)
    }
    val stepItem = RecipeStepItem(steps, strings, stepsState, stepImagePicker, stepImagePickerIndex)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back) }
            Text(strings.editRecipe, modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = {
                scope.launch {
                    recipeDao.upsert(
                        loaded.copy(
                            title = title.trim().ifEmpty { loaded.title },
                            ingredientsJson = encodeIngredients(adjustedIngredients.filter { it.name.isNotBlank() }),
                            stepsJson = encodeSteps(saveableRecipeSteps(steps)),
                            nutritionJson = nutrition?.let { editJson.encodeToString(Nutrition.serializer(), it) } ?: loaded.nutritionJson,
                            calories = nutrition?.formattedCalories()?.takeIf { it.isNotEmpty() } ?: loaded.calories,
                            needsSync = true,
                            updatedAt = System.currentTimeMillis(),
                        )
                    )
                    AppSyncScheduler.enqueuePush()
                    // Back on the main thread: the DAO may resume this on its own executor.
                    withContext(Dispatchers.Main) { navController.popBackStack() }
                }
            }) { Text(strings.save, color = primary, fontWeight = FontWeight.SemiBold) }
        }

        LazyColumn(Modifier.fillMaxSize().testTag("recipeEditList")) {
            item {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    label = { Text(strings.title) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = editFieldColors(),
                )
            }
            item { EditSectionTitle(strings.ingredients) }
            items(
                count = ingredients.size,
                key = RecipeEditItemKey({ index, _ -> "ingredient_$index" }, ingredients),
                contentType = RecipeEditItemType(ingredients),
            ) { index ->
                RecipeEditItemContent(ingredients, index, ingredientsState, strings, expandedSections)
            }
            item {
                AddRowButton(strings.addIngredientRow) { ingredientsState.value = ingredientsState.value + Ingredient(name = "") }
            }
            item { EditSectionTitle(strings.steps) }
            items(count = steps.size, key = { index -> "step_$index" }) { index -> stepItem(this, index) }
            item {
                AddRowButton(strings.addStep) { stepsState.value = appendBlankRecipeStep(stepsState.value) }
            }
            item { EditSectionTitle(strings.nutrition) }
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        strings.calories to nutrition?.formattedCalories(),
                        strings.protein to nutrition?.formattedProtein(),
                        strings.fat to nutrition?.formattedFat(),
                        strings.carbs to nutrition?.formattedCarbs(),
                    ).forEach { (label, value) ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(label, modifier = Modifier.weight(1f), color = textSecondary)
                            Text(value.orEmpty().ifEmpty { "-" })
                        }
                    }
                    Spacer(Modifier.padding(bottom = 32.dp))
                }
            }
        }
    }
}

private val editJson = Json { encodeDefaults = true }

private fun encodeIngredients(ingredients: List<Ingredient>): String =
    editJson.encodeToString(ListSerializer(Ingredient.serializer()), ingredients)

private fun encodeSteps(steps: List<Step>): String =
    editJson.encodeToString(ListSerializer(Step.serializer()), steps)

@Composable
private fun EditSectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 4.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun AddRowButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 8.dp)) {
        Icon(Icons.Filled.Add, contentDescription = null, tint = primary)
        Text(label, color = primary)
    }
}
