/*
 * Provides the pieces of the recipe editor's step list. Callable classes implement function types
 * and write to a shared MutableState holding the list of steps, and composables draw the buttons
 * and images that call them. Each action reads the current list on invoke, builds a new list and
 * assigns it back. Replacing the list rather than changing it in place is what makes readers of
 * the state recompose. Picking images happens in two stages: the step's index is stored in a
 * shared int state first, and then the picker is launched.
 */
package com.example.pullit.ui.recipes

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.example.pullit.data.model.Step
import com.example.pullit.ui.LocalStrings
import com.example.pullit.ui.theme.primary
import com.example.pullit.ui.theme.surfaceLight

/** The outlined field colours of the recipe editor: the brand colour when focused. */
@Composable
fun editFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = primary,
    focusedLabelColor = primary,
    cursorColor = primary,
)

/** Replaces the instruction of the step at [index], keeping its number and images. */
internal class StepInstructionChanged(
    private val stepsState: MutableState<List<Step>>,
    private val index: Int,
    private val step: Step,
) : (String) -> Unit {
    // A fresh mutable copy is made so that the assignment below publishes a new list object.
    override fun invoke(value: String) {
        val list = stepsState.value.toMutableList()
        // A callback can outlive its step, for example after a removal. With three steps, index 3
        // is ignored rather than throwing.
        if (index in list.indices) {
            // The copy starts from the step captured when this object was built, not from
            // list[index], so it must be built from the step now at that index.
            list[index] = step.copy(instruction = value)
            stepsState.value = list
        }
    }
}

/** Moves the step at [index] one place up; the first step stays put. */
internal class StepMoveUpAction(
    private val index: Int,
    private val stepsState: MutableState<List<Step>>,
) : () -> Unit {
    override fun invoke() {
        // The list is read at click time, so the move applies to the latest order rather than to
        // the order when the callback was made.
        stepsState.value = moveRecipeStep(stepsState.value, index, index - 1)
    }
}

/** Moves the step at [index] one place down; the last step stays put. */
internal class StepMoveDownAction(
    private val index: Int,
    private val stepsState: MutableState<List<Step>>,
) : () -> Unit {
    override fun invoke() {
        stepsState.value = moveRecipeStep(stepsState.value, index, index + 1)
    }
}

/** Removes the step at [index] and renumbers the rest. */
internal class StepRemoveAction(
    private val index: Int,
    private val stepsState: MutableState<List<Step>>,
) : () -> Unit {
    override fun invoke() {
        stepsState.value = removeRecipeStep(stepsState.value, index)
    }
}

/** Drops the image at the given position from the step at [index]. */
internal class StepImageRemoved(
    private val stepsState: MutableState<List<Step>>,
    private val index: Int,
    private val step: Step,
) : (Int) -> Unit {
    override fun invoke(imageIndex: Int) {
        val list = stepsState.value.toMutableList()
        // Both positions are checked. With two images, imageIndex 2 changes nothing.
        if (index in list.indices && imageIndex in step.imageUrls.indices) {
            // Images are dropped by position, not by value, so the same URL elsewhere in the step
            // stays.
            list[index] = step.copy(imageUrls = step.imageUrls.filterIndexed { i, _ -> i != imageIndex })
            stepsState.value = list
        }
    }
}

/** Remembers which step asked for images, then opens the photo picker. */
internal class AddStepImage(
    private val index: Int,
    private val stepImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val stepImagePickerIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The picker's result carries only URIs, with no step index, so the index has to be
        // recorded before the launch.
        stepImagePickerIndex.intValue = index
        // ImageOnly limits the picker to images and leaves out videos.
        stepImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/** The add-image button's label: an icon and the count of images out of four. */
@Composable
internal fun AddImageButtonContent(step: Step) {
    Icon(Icons.Filled.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(16.dp), tint = primary)
    Spacer(Modifier.width(4.dp))
    // For example, a step with two images reads "(2/4)". The four appears only in this label.
    Text("${LocalStrings.current.image} (${step.imageUrls.size}/4)", color = primary, fontSize = 13.sp)
}

/** Up, down and remove buttons beside a step; up is off for the first step, down for the last. */
@Composable
internal fun RecipeStepOrderControls(
    index: Int,
    stepCount: Int,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onRemove: () -> Unit,
    moveUpLabel: String,
    moveDownLabel: String,
    removeLabel: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Index 0 disables the up button.
        IconButton(onClick = onMoveUp, enabled = index > 0, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = moveUpLabel)
        }
        // With three steps, index 2 disables the down button. With a single step, both arrows are
        // disabled.
        IconButton(onClick = onMoveDown, enabled = index < stepCount - 1, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = moveDownLabel)
        }
        // Remove has no enabled condition, so even the only step can be deleted.
        IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.Delete, contentDescription = removeLabel, modifier = Modifier.size(18.dp))
        }
    }
}

/** The step's images in a row, each with a remove badge. */
@Composable
internal fun StepImageGrid(
    imageUrls: List<String>,
    removeLabel: String,
    onRemoveImage: (Int) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The index passed to onRemoveImage is the image's position in imageUrls, which is the
        // same position StepImageRemoved checks.
        imageUrls.forEachIndexed { imageIndex, url ->
            Box(Modifier.size(72.dp)) {
                // The clip comes before the background, so the placeholder colour behind a loading
                // image has rounded corners too. Crop fills the 72 dp square.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(surfaceLight),
                    contentScale = ContentScale.Crop,
                )
                // The badge is aligned to the box's top-right corner over the image, and its
                // padding keeps it 2 dp in from the edges.
                IconButton(
                    onClick = { onRemoveImage(imageIndex) },
                    modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(20.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = removeLabel, tint = Color.White, modifier = Modifier.size(12.dp))
                }
            }
        }
    }
}
