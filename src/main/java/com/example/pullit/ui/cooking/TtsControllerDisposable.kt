/*
 * Shuts down the text-to-speech controller when the owning disposable effect is disposed.
 */
package com.example.pullit.ui.cooking

import androidx.compose.runtime.DisposableEffectResult
import com.example.pullit.service.TextToSpeechController

class TtsControllerDisposable(
    private val ttsController: TextToSpeechController
) : DisposableEffectResult {
    override fun dispose() {
        ttsController.shutdown()
    }
}
