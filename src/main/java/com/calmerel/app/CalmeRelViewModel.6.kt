/*
 * Keeps all screen state in one MutableStateFlow and changes it only by replacing it with modified
 * copies. Pending items form a draft meal that the first three handlers edit, and
 * confirmAndSaveMeal turns that draft into a MealRecord, clears it and opens the report overlay.
 * Recording leftovers and deleting a meal rewrite the saved meal list in the same way. The saving,
 * leftover and deletion handlers write the new list to store before publishing it to state, and
 * return without effect when no user is signed in.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calmerel.app.ai.OnDeviceFoodAnalyzer
import com.calmerel.app.data.FoodItem
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealRecord
import com.calmerel.app.data.PlateZone
import com.calmerel.app.nutrition.NutritionEngine
import com.calmerel.app.util.CantoneseSpeaker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CalmeRelViewModel(
    application: Application,
    private val store: LocalStore,
    private val speaker: CantoneseSpeaker
) : AndroidViewModel(application) {

    /**
     * Single holder of UI state; every handler below publishes a new CalmeRelUiState copy rather
     * than mutating fields.
     */
    private val _uiState = MutableStateFlow(CalmeRelUiState())

    // --- ViewModel Handlers ---

    fun updatePendingItemNameAndGrams(index: Int, newName: String, newGrams: Double) {
        // MutableStateFlow.update may rerun this lambda if the value changes concurrently, so it
        // only builds a new list and has no side effects.
        _uiState.update { state ->
            val updated = state.pendingItems.toMutableList()
            // An out-of-range index leaves the list untouched, but a copied state is still
            // published.
            if (index in updated.indices) {
                val item = updated[index]
                updated[index] = item.copy(
                    food = item.food.copy(nameZh = newName.trim().ifEmpty { item.food.nameZh }),
                    grams = newGrams.coerceIn(1.0, 2000.0),
                    isNewFood = true
                )
            }
            state.copy(pendingItems = updated)
        }
    }

    fun removePendingItem(index: Int) {
        _uiState.update { state ->
            val updated = state.pendingItems.toMutableList()
            if (index in updated.indices) {
                updated.removeAt(index)
            }
            state.copy(pendingItems = updated)
        }
    }

    /**
     * Appends a manually chosen food with confidence fixed at 1.0, using the same 1–2000 g clamp
     * as editing.
     */
    fun addPendingItem(zone: PlateZone, food: FoodItem, grams: Double) {
        _uiState.update { state ->
            val newItem = MealItemRecord(
                zoneKey = zone.key,
                food = food,
                grams = grams.coerceIn(1.0, 2000.0),
                confidence = 1.0,
                isNewFood = true
            )
            state.copy(pendingItems = state.pendingItems + newItem)
        }
    }

    fun confirmAndSaveMeal() {
        val state = _uiState.value
        val userId = state.currentUser?.id ?: return
        // An empty draft saves nothing and only sets an error message.
        if (state.pendingItems.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "至少需要保留一道食物才能產生營養報告。") }
            return
        }

        // Keeps the first 12 characters of a UUID string: 8 hex digits, the first hyphen and 3
        // more hex digits.
        val mealId = UUID.randomUUID().toString().take(12)
        val recordDate = Date()
        // Date and time strings come from the same Date, so they always match the timestamp;
        // Locale.US keeps the digits ASCII.
        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(recordDate)
        val timeStr = SimpleDateFormat("HH:mm", Locale.US).format(recordDate)

        // Apply camera view transform; a failed transform or save leaves the meal without a photo
        val transformedPhoto = state.pendingPhoto?.let { bm ->
            runCatching {
                val rotated = OnDeviceFoodAnalyzer.applyCameraTransform(bm, state.settings.cameraView)
                store.savePhoto(userId, rotated, mealId)
            }.getOrNull()
        }

        val newMealRecord = MealRecord(
            id = mealId,
            mealType = state.selectedMealType.key,
            timestamp = recordDate.time,
            dateStr = dateStr,
            timeStr = timeStr,
            photoPath = transformedPhoto,
            weights = state.pendingWeights,
            items = state.pendingItems,
            aiSummary = state.pendingAiSummary,
            recognizerName = state.pendingRecognizerName.ifBlank { "本地 AI 視覺辨識" }
        )

        // Newest meal goes first; the whole list is persisted, not just the new record.
        val updatedList = listOf(newMealRecord) + state.meals
        store.saveMeals(userId, updatedList)

        // Clears the photo, items and summary of the draft and selects the new meal so the report
        // overlay shows it.
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.REPORT,
                meals = updatedList,
                pendingPhoto = null,
                pendingItems = emptyList(),
                pendingAiSummary = "",
                selectedMealId = mealId,
                message = msg("已儲存餐膳並產生營養報告！", "Meal saved and nutrition report generated!"),
                errorMessage = null
            )
        }

        // Speak full nutritional report if auto-speak is active
        if (state.settings.autoSpeakReport) {
            // Analysis is recomputed from the saved items using the settings and profile read at
            // the start of this call.
            val analysis = NutritionEngine.analyseMeal(
                items = newMealRecord.items,
                mealType = state.selectedMealType,
                profile = state.profile,
                isEnglish = state.settings.isEnglish
            )
            speaker.speak(analysis.ttsText, state.settings.isEnglish)
        }
    }

    fun recordMealLeftovers(mealId: String, leftoversByZoneKey: Map<String, Double>) {
        val state = _uiState.value
        val userId = state.currentUser?.id ?: return
        val leftoverRecordTime = SimpleDateFormat("HH:mm", Locale.US).format(Date())

        var modifiedMeal: MealRecord? = null

        val amendedList = state.meals.map { meal ->
            if (meal.id == mealId) {
                val updatedItems = meal.items.map { item ->
                    val userInput = leftoversByZoneKey[item.zoneKey] ?: item.leftoverGrams ?: 0.0
                    item.copy(
                        leftoverGrams = (userInput.coerceIn(0.0, item.grams.coerceAtLeast(0.0)) * 10.0).toInt() / 10.0
                    )
                }
                val updated = meal.copy(
                    items = updatedItems,
                    leftoverTimeStr = leftoverRecordTime // Time the leftovers were recorded
                )
                modifiedMeal = updated
                updated
            } else meal
        }

        // If no meal has this id, nothing is saved or published.
        val finalMeal = modifiedMeal ?: return
        store.saveMeals(userId, amendedList)

        // A missing appetite percentage is reported and assessed as 0.
        val appetitePct = finalMeal.appetitePercent ?: 0
        val assessment = NutritionEngine.assessAppetite(appetitePct, state.settings.isEnglish)

        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.REPORT,
                meals = amendedList,
                selectedMealId = mealId,
                leftoverMealId = null,
                isLeftoverEditorOpen = false,
                message = msg("已記錄吃後剩餘量：進食 $appetitePct%（${assessment.label}）！", "Leftovers saved: $appetitePct% eaten (${assessment.label})!"),
                errorMessage = null
            )
        }
    }

    fun deleteMeal(mealId: String) {
        val userId = _uiState.value.currentUser?.id ?: return
        // An unknown id, like a missing user, makes this a no-op.
        val meal = _uiState.value.meals.firstOrNull { it.id == mealId } ?: return
        
        // Delete local photo
        store.deletePhoto(meal.photoPath)
        
        val updatedList = _uiState.value.meals.filterNot { it.id == mealId }
        store.saveMeals(userId, updatedList)
        
        _uiState.update { 
            it.copy(
                meals = updatedList,
                overlay = if (it.selectedMealId == mealId) ActiveOverlay.NONE else it.overlay,
                selectedMealId = if (it.selectedMealId == mealId) null else it.selectedMealId
            ) 
        }
    }
}
