/*
 * Renders one editable recipe step as a row of a lazy list. The row holds a numbered badge, a
 * multi-line instruction field, order controls, an optional image grid, an add-image button and a
 * trailing divider. The class is built once with the display list, strings, the shared stepsState,
 * and one image-picker launcher plus its index state. invoke is then called for each list
 * position. The step's content is read from items, while the step count comes from stepsState, so
 * the two lists must agree in length. Each callback is wrapped in remember with its keys, so a new
 * one is built only when those keys change.
 */
package com.example.pullit.ui.recipes

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.pullit.data.model.Step
import com.example.pullit.ui.AppStrings
import com.example.pullit.ui.theme.primary

/**
 * One instance serves every row, so stepImagePicker and stepImagePickerIndex are a single launcher
 * and a single index state shared by all steps.
 */
internal class RecipeStepItem(
    private val items: List<Step>,
    private val strings: AppStrings,
    private val stepsState: MutableState<List<Step>>,
    private val stepImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val stepImagePickerIndex: MutableIntState,
) {
    /**
     * index is zero-based and must be valid for items, or items[index] throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val step = items[index]
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The badge is 1-based: index 0 shows 1.
                Surface(
                    modifier =
                        Modifier
                            .size(28.dp)
                            .offset(y = 14.dp),
                    shape = CircleShape,
                    color = primary.copy(alpha = 0.15f),
                    content = {
                        Text(
                            text = (index + 1).toString(),
                            modifier = Modifier,
                            color = primary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                )
                // The label replaces the literal token %d in instructionStep with the 1-based
                // number, so index 2 gives 3; no other format specifiers are filled in. The change
                // callback is also keyed on step, so an edited step gets a callback built with its
                // current value.
                OutlinedTextField(
                    value = step.instruction,
                    onValueChange = remember(stepsState, index, step) { StepInstructionChanged(stepsState, index, step) },
                    modifier = Modifier.weight(1f),
                    label = { Text(strings.instructionStep.replace("%d", (index + 1).toString())) },
                    shape = RoundedCornerShape(10.dp),
                    colors = editFieldColors(),
                    maxLines = 6,
                    minLines = 2,
                )
                // stepCount comes from stepsState rather than items. The move and remove callbacks
                // are keyed only on stepsState and index.
                RecipeStepOrderControls(
                    index = index,
                    stepCount = stepsState.value.size,
                    onMoveUp = remember(stepsState, index) { StepMoveUpAction(index, stepsState) },
                    onMoveDown = remember(stepsState, index) { StepMoveDownAction(index, stepsState) },
                    onRemove = remember(stepsState, index) { StepRemoveAction(index, stepsState) },
                    moveUpLabel = strings.moveStepUp,
                    moveDownLabel = strings.moveStepDown,
                    removeLabel = strings.remove,
                    modifier = Modifier.offset(y = 4.dp),
                )
            }

            // The grid and its spacer appear only when the step already has images.
            if (step.imageUrls.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                StepImageGrid(
                    imageUrls = step.imageUrls,
                    removeLabel = strings.remove,
                    onRemoveImage = remember(stepsState, index, step) { StepImageRemoved(stepsState, index, step) },
                )
            }

            // A step holds at most four images
            if (step.imageUrls.size < 4) {
                // The picker launcher and the shared index state go to AddStepImage along with
                // this row's index. stepImagePickerIndex is not one of the remember keys.
                TextButton(
                    onClick = remember(stepImagePicker, index) { AddStepImage(index, stepImagePicker, stepImagePickerIndex) },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(0.dp),
                    content = { AddImageButtonContent(step) },
                )
            }

            // A divider appears only between steps: with three steps, indices 0 and 1 draw one and
            // index 2 does not.
            if (index < stepsState.value.size - 1) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
