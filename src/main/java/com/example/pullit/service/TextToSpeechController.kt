/*
 * Wraps one TextToSpeech engine whose init callback sets ready and flushes the single text held in
 * pending. speak, stop and shutdown all act on that shared pair.
 */
package com.example.pullit.service

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Reads cooking steps aloud through the platform [TextToSpeech] engine. Text asked for before the
 * engine finished starting is kept and spoken once it is ready.
 */
class TextToSpeechController(context: Context) {
    /**
     * Declared above tts so both have their initial values before the engine is created and can
     * call onInit.
     */
    private var ready = false
    private var pending: String? = null
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status -> onInit(status) }

    private fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (!ready) return
        tts.language = Locale.getDefault()
        pending?.let { speak(it) }
        pending = null
    }

    /** Speaks [text], replacing whatever is being read now. */
    fun speak(text: String) {
        if (!ready) {
            // Only the latest text is held, so two calls before init speak just the second. After
            // a failed init, ready stays false and the held text is never spoken.
            pending = text
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cooking_step")
    }

    /** Stops reading; the engine stays usable. */
    fun stop() {
        pending = null
        tts.stop()
    }

    /** Releases the engine; the controller can't speak afterwards. */
    fun shutdown() {
        pending = null
        tts.stop()
        tts.shutdown()
    }
}
