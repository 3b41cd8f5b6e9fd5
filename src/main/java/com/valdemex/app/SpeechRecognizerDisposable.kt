/*
 * Destroys the held speech recognizer when the owning Compose effect is disposed, releasing it.
 */
package com.valdemex.app

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult

class SpeechRecognizerDisposable(
    private val recognizer: SpeechRecognizer
) : DisposableEffectResult {
    override fun dispose() {
        recognizer.destroy()
    }
}
