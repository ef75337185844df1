/*
 * Wraps TextToSpeech for Turkish speech, and a new call interrupts any speech still playing. Call
 * shutdown when finished to release the engine.
 */
package com.galvavex.eczadolabi.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Basit Türkçe sesli okuma. */
class TtsController(context: Context) {
    private var ready = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) ready = true
    }

    fun speak(text: String) {
        // Text passed in before the init callback reports success is silently dropped.
        if (!ready) return
        tts.language = Locale("tr", "TR")
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ecza")
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
