/*
 * Applies bowl tare offsets to the app's settings and recomputes net plate weights from the last
 * raw sensor reading. It also pushes settings changes to storage, the speaker and the UI state,
 * forwards speech requests, and reads a document's display name through the content resolver. The
 * shared `_uiState` holds settings, raw and pending weights and the status message. Settings are
 * written to `store` before `_uiState` is updated, so storage and UI state receive the same
 * `AppSettings` value. Clearing the model cancels both jobs and releases the analyzer and speaker.
 */
package com.calmerel.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.calmerel.app.ai.OnDeviceFoodAnalyzer
import com.calmerel.app.data.AppSettings
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.util.CantoneseSpeaker
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.IOException
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// This file is one section of the CalmeRelViewModel class. It covers bowl tare handling,
// settings updates, speech output, display-name lookup and cleanup when the model is cleared.
// Members used here but declared in other sections:
//   private fun msg(zh: String, en: String): String
class CalmeRelViewModel(application: Application) : AndroidViewModel(application) {
    private var downloadJob: Job? = null
    private var previewJob: Job? = null
    internal val store: LocalStore
    private val analyzer: OnDeviceFoodAnalyzer
    private val speaker: CantoneseSpeaker
    private val _uiState: MutableStateFlow<CalmeRelUiState>

    fun setBowlTare(s1: Double, s2: Double, s3: Double) {
        // Each tare is clamped to 0–1000 g, so a negative or huge input cannot flip or swamp the
        // net weight.
        val clamped1 = s1.coerceIn(0.0, 1000.0)
        val clamped2 = s2.coerceIn(0.0, 1000.0)
        val clamped3 = s3.coerceIn(0.0, 1000.0)
        
        val newSettings = _uiState.value.settings.copy(
            bowlTareS1 = clamped1,
            bowlTareS2 = clamped2,
            bowlTareS3 = clamped3,
            bowlTareApplied = true
        )
        store.saveSettings(newSettings)

        // Re-derive net food weights from the last raw reading using the new tare offsets
        val rawSensor = _uiState.value.lastRawSensorWeights
        // Net weights are recomputed only when the raw channels sum to at least 1 g. For example,
        // raw S1 150 g minus a 120 g tare gives 30 g, and raw 100 g minus a 120 g tare floors at
        // 0.
        val newNetWeights = if (rawSensor != null && rawSensor.s1Grams + rawSensor.s2Grams + rawSensor.s3Grams >= 1.0) {
            PlateWeights(
                s1Grams = (rawSensor.s1Grams - clamped1).coerceAtLeast(0.0),
                s2Grams = (rawSensor.s2Grams - clamped2).coerceAtLeast(0.0),
                s3Grams = (rawSensor.s3Grams - clamped3).coerceAtLeast(0.0),
                valid = true,
                eventId = rawSensor.eventId
            )
        } else {
            // With no reading, or one under 1 g, the previous pending weights stay unchanged.
            _uiState.value.pendingWeights
        }

        // Every tare at or below 0.05 g counts as cleared, but `bowlTareApplied` is still set to
        // true above.
        val clearedTare = clamped1 <= 0.05 && clamped2 <= 0.05 && clamped3 <= 0.05
        _uiState.update {
            it.copy(
                settings = newSettings,
                pendingWeights = newNetWeights,
                statusMessage = if (clearedTare) {
                    msg("已清除 App 不銹鋼兜去皮設定（歸零為 0g）。", "Cleared App bowl tare offsets (0g).")
                } else {
                    msg(
                        "已儲存不銹鋼空兜重（S1:${String.format("%.1f", clamped1)}g · S2:${String.format("%.1f", clamped2)}g · S3:${String.format("%.1f", clamped3)}g），量重時將自動扣除只算食物淨重！",
                        "Saved bowl tare (S1:${String.format("%.1f", clamped1)}g · S2:${String.format("%.1f", clamped2)}g · S3:${String.format("%.1f", clamped3)}g). Sensor readings now show net food weight!"
                    )
                }
            )
        }
    }

    fun updateSettings(settings: AppSettings) {
        // The settings are persisted and the speaker's language is switched before the UI state
        // sees the new settings.
        store.saveSettings(settings)
        speaker.setLanguage(settings.isEnglish)
        _uiState.update { it.copy(settings = settings) }
    }

    fun speakText(text: String) {
        // The language flag is read from the current state at each call, so a settings change
        // affects the next utterance.
        speaker.speak(text, _uiState.value.settings.isEnglish)
    }

    fun stopSpeaking() {
        speaker.stop()
    }

    @Throws(IOException::class)
    internal fun resolveDisplayName(uri: Uri): String? {
        val resolver = getApplication<Application>().contentResolver
        // Only the `_display_name` column of the first row is read, and `use` closes the cursor. A
        // null cursor or an empty result yields null.
        return resolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pending download and preview coroutines are cancelled before the analyzer and speaker
        // they may use are released.
        downloadJob?.cancel()
        previewJob?.cancel()
        analyzer.close()
        speaker.shutdown()
    }
}
