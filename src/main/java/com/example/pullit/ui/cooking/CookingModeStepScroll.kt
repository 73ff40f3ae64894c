/*
 * Animates the cooking pager one step back or forward, counting from the step index read when the
 * call runs.
 */
package com.example.pullit.ui.cooking

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

internal suspend fun scrollToPreviousStep(
    pagerState: PagerState,
    currentStepIndex: State<Int>
) {
    pagerState.animateScrollToPage(currentStepIndex.value - 1)
}

internal suspend fun scrollToNextStep(
    pagerState: PagerState,
    currentStepIndex: State<Int>
) {
    pagerState.animateScrollToPage(currentStepIndex.value + 1)
}
