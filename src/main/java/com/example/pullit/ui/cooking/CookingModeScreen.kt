/*
 * Loads the recipe by id from the local database, splits it into steps with recipeSteps and shows
 * them in a HorizontalPager. The pager's current page drives the step label, the read-aloud button
 * and the previous/next buttons. One TextToSpeechController lasts for the screen's visit and is
 * stopped whenever the lifecycle pauses. The timer keeps only its end time in memory, and the
 * alarm itself is handed to CookingTimerNotifier. Until the recipe arrives, the screen shows an
 * empty title and no pages.
 */
package com.example.pullit.ui.cooking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.example.pullit.data.local.AppDatabase
import com.example.pullit.data.model.Recipe
import com.example.pullit.service.CookingTimerNotifier
import com.example.pullit.service.TextToSpeechController
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.recipes.recipeSteps
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight
import com.example.pullit.ui.theme.textSecondary
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Cooking a recipe one step at a time: a pager of steps with previous/next, reading the step
 * aloud, and a timer whose alarm posts a notification even if the app is gone by then.
 */
@Composable
fun CookingModeScreen(recipeId: String, navController: NavHostController) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    var recipe by remember { mutableStateOf<Recipe?>(null) }
    // Keyed on recipeId, so a new id reloads; recipe stays null until the read completes.
    LaunchedEffect(recipeId) { recipe = AppDatabase.getInstance(context).recipeDao().getById(recipeId) }
    // Recomputed only when recipe changes. A null recipe gives an empty list rather than null, so
    // the code below needs no null checks.
    val steps = remember(recipe) { recipe?.let(::recipeSteps).orEmpty() }
    // The page count comes from steps, so it is zero until the recipe loads and the pager composes
    // no page. steps[page] is therefore only read for a valid index.
    val pagerState = rememberPagerState { steps.size }
    // derivedStateOf exposes the current page as its own state. It is read by the step label, the
    // speak button and the enabled state of both navigation buttons.
    val currentStepIndex = remember { derivedStateOf { pagerState.currentPage } }

    // Remembered, so one engine serves the whole visit instead of a new one on each recomposition.
    val tts = remember { TextToSpeechController(context) }
    DisposableEffect(tts) { TtsControllerDisposable(tts) }
    // Reading stops when the screen goes to the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Only ON_PAUSE is handled; resuming does not restart reading.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) tts.stop() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Minutes are kept as text so the field can be empty while editing; 5 is the starting value.
    var timerMinutes by remember { mutableStateOf("5") }
    // Epoch milliseconds when the running timer goes off. 0L means no timer, which switches the
    // row back to the minutes field.
    var timerEndsAt by remember { mutableLongStateOf(0L) }

    Column(Modifier.fillMaxSize().padding(bottom = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Filled.Close, strings.back) }
            Text(recipe?.title.orEmpty(), modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // getOrNull makes the button do nothing when there are no steps; otherwise the step on
            // the current page is read.
            IconButton(onClick = { steps.getOrNull(currentStepIndex.value)?.let { tts.speak(it.instruction) } }) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, strings.readAloud, tint = primary)
            }
        }
        // Hidden when there are no steps. Pages are zero-based, so the first page reads 1 / n.
        if (steps.isNotEmpty()) {
            Text(
                "${strings.step} ${currentStepIndex.value + 1} / ${steps.size}",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = textSecondary,
            )
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
            val step = steps[page]
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(step.instruction, fontSize = 22.sp, lineHeight = 32.sp)
                step.imageUrls.forEach { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)).background(surfaceLight),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // Timer: minutes, start (schedules the alarm) and reset (cancels it). A running timer
        // shows the time it goes off.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Timer, contentDescription = strings.setTimer, tint = primary)
            // Shown as a short local clock time. For example, a 5-minute timer started at 14:02
            // shows 14:07, or 2:07 PM, depending on locale.
            if (timerEndsAt > 0L) {
                Text(
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(timerEndsAt)),
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Cancels the scheduled alarm and clears the end time, which brings back the
                // minutes field with its last value.
                TextButton(onClick = {
                    CookingTimerNotifier.cancel(context)
                    timerEndsAt = 0L
                }) { Text(strings.reset, color = primary) }
            } else {
                // The input keeps digits only, at most three of them. So 999 minutes is the
                // longest timer, and a minus sign or decimal point can't be typed.
                OutlinedTextField(
                    value = timerMinutes,
                    onValueChange = { timerMinutes = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    label = { Text(strings.minutes) },
                    singleLine = true,
                )
                // Disabled for an empty or all-zero value. On click, the end time is now plus
                // minutes × 60 000 ms, computed in Long arithmetic; for example, 5 gives now + 300
                // 000. That instant goes to CookingTimerNotifier with the recipe title and the
                // timer text.
                TextButton(
                    onClick = {
                        val minutes = timerMinutes.toIntOrNull() ?: return@TextButton
                        timerEndsAt = System.currentTimeMillis() + minutes * 60_000L
                        CookingTimerNotifier.schedule(context, timerEndsAt, recipe?.title.orEmpty(), strings.timerDone)
                    },
                    enabled = (timerMinutes.toIntOrNull() ?: 0) > 0,
                ) { Text(strings.start, color = primary) }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Disabled on the first page. Scrolling runs in the screen's coroutine scope, which is
            // cancelled when the screen leaves composition.
            Button(
                onClick = { scope.launch { scrollToPreviousStep(pagerState, currentStepIndex) } },
                enabled = currentStepIndex.value > 0,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(strings.previousStep, modifier = Modifier.padding(start = 6.dp))
            }
            // Disabled on the last page. With no steps, size - 1 is -1, so the button stays
            // disabled then too.
            Button(
                onClick = { scope.launch { scrollToNextStep(pagerState, currentStepIndex) } },
                enabled = currentStepIndex.value < steps.size - 1,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                Text(strings.nextStep, modifier = Modifier.padding(end = 6.dp))
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }
    }
}
