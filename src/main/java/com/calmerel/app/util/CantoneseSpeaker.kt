/*
 * Reads text aloud with Android's TextToSpeech, in Cantonese (zh-HK) or in English. A request made
 * before the engine is ready is kept, and only the last one, to be spoken once it is ready.
 */
package com.calmerel.app.util

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class CantoneseSpeaker(context: Context) {
    private var ready = false
    private var isEnglish = false
    /** The last request made before the engine was ready; null once spoken or stopped. */
    private var pending: String? = null

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            applyLanguage()
            pending?.let { speak(it, isEnglish) }
        }
        pending = null
    }

    fun setLanguage(isEnglish: Boolean) {
        this.isEnglish = isEnglish
        if (ready) applyLanguage()
    }

    /** Flushes whatever is being spoken, so only the newest text is heard. */
    fun speak(text: String, isEnglish: Boolean) {
        setLanguage(isEnglish)
        if (!ready) {
            pending = text
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "calmerel_tts")
    }

    fun stop() {
        pending = null
        if (ready) tts.stop()
    }

    fun shutdown() {
        pending = null
        ready = false
        tts.shutdown()
    }

    private fun applyLanguage() {
        tts.language = if (isEnglish) Locale.ENGLISH else Locale.forLanguageTag("zh-HK")
    }
}
