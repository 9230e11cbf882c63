/*
 * Keeps the app's screen state in one MutableStateFlow and changes it through copy-based updates
 * for onboarding, logout, account deletion, demo restore, tab changes, meal-type picking and the
 * report, leftover and meal-plan overlays. Account actions call LocalStore first and then reload
 * its auth state, so the account list and per-account meal counts match what the store holds. Tab
 * and overlay changes start or stop the live preview along with the state change. Opening the
 * leftover overlay also fetches the latest ESP32 sample in viewModelScope and writes the plate
 * weights and calibration values into the same state.
 */
package com.calmerel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.MealType
import com.calmerel.app.hardware.Esp32PlateClient
import com.calmerel.app.util.CantoneseSpeaker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The store defaults to a LocalStore built from the application but can be passed in, and every
 * account change in this class goes through it.
 */
class CalmeRelViewModel(
    application: Application,
    private val store: LocalStore = LocalStore(application),
) : AndroidViewModel(application) {

    /**
     * Each change uses update with copy, so any field not named in a call keeps its previous
     * value.
     */
    private val _uiState = MutableStateFlow(CalmeRelUiState())
    private val esp32Client = Esp32PlateClient()
    private val speaker = CantoneseSpeaker(application)

    // Onboarding -----------------------------------------------------------------

    fun skipOnboarding() {
        // Does nothing when no user is signed in.
        val user = _uiState.value.currentUser ?: return
        val refreshed = store.markOnboardingCompleted(user.id)
        // Uses the account record the store returns after marking onboarding done; if that id is
        // missing from the refreshed list, it falls back to a local copy with onboardingCompleted
        // set to true.
        val updatedUser = refreshed.accounts.find { it.id == user.id } ?: user.copy(onboardingCompleted = true)
        _uiState.update {
            it.copy(
                currentUser = updatedUser,
                accounts = refreshed.accounts,
                onboardingMode = false,
                currentTab = AppTab.HOME,
                authFeedbackMessage = "已略過引導，你隨時可在「健康與設定」補填個人健康資料。",
                errorMessage = null,
            )
        }
    }

    fun reopenOnboarding() {
        if (_uiState.value.currentUser == null) return
        _uiState.update { it.copy(onboardingMode = true, overlay = ActiveOverlay.NONE, errorMessage = null) }
    }

    // Logout ---------------------------------------------------------------------

    fun logout() {
        // Preview and speech are stopped before the store logs out, and every per-user field below
        // is reset so nothing from the old session stays in state.
        stopLivePreview()
        speaker.stop()
        store.logout()
        // Reloads accounts after logout so the account list and meal counts show what the store
        // still holds.
        val auth = store.loadAuthState()
        _uiState.update {
            it.copy(
                currentUser = null,
                accounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                onboardingMode = false,
                currentTab = AppTab.HOME,
                overlay = ActiveOverlay.NONE,
                alerts = emptyList(),
                showMealTypePicker = false,
                pendingPhoto = null,
                meals = emptyList(),
                reportMealId = null,
                leftoverMealId = null,
                leftoverReturnsToReport = false,
                errorMessage = null,
                authFeedbackMessage = "已安全登出帳戶。",
            )
        }
    }

    fun deleteCurrentAccount(password: String) {
        val user = _uiState.value.currentUser ?: return
        stopLivePreview()
        speaker.stop()
        // Preview and speech are already stopped here, whether or not the password check in the
        // store succeeds.
        val result = store.deleteAccount(user.id, password)
        if (result.isSuccess) {
            val auth = store.loadAuthState()
            _uiState.update {
                it.copy(
                    currentUser = null,
                    accounts = auth.accounts,
                    accountMealCounts = buildAccountMealCounts(auth.accounts),
                    onboardingMode = false,
                    currentTab = AppTab.HOME,
                    overlay = ActiveOverlay.NONE,
                    alerts = emptyList(),
                    showMealTypePicker = false,
                    pendingPhoto = null,
                    meals = emptyList(),
                    reportMealId = null,
                    leftoverMealId = null,
                    leftoverReturnsToReport = false,
                    errorMessage = null,
                    authFeedbackMessage = "帳戶「${user.name}」及所有健康檔案、餐膳紀錄與相片已從本機永久刪除。",
                )
            }
        }
        // On failure only errorMessage changes; currentUser is not cleared, so the user stays
        // signed in, and a failure without a message gets a fixed fallback text.
        result.exceptionOrNull()?.let { error ->
            _uiState.update { it.copy(errorMessage = error.message ?: "刪除帳戶失敗") }
        }
    }

    /**
     * Changes only the account list, counts and feedback; the signed-in user, if any, is left as
     * it is.
     */
    fun restoreDemoAccounts() {
        val auth = store.restoreDemoAccounts()
        _uiState.update {
            it.copy(
                accounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                authFeedbackMessage = "已還原示範帳戶（陳美玲含完整餐膳紀錄／黃伯空白體驗）。",
                errorMessage = null,
            )
        }
    }

    // Navigation & capture -------------------------------------------------------

    private fun guessMealTypeByTime(): MealType {
        // Locale.US gives ASCII digits so toIntOrNull can parse the hour, and a failed parse falls
        // back to 12, which maps to LUNCH; hours 16 and 22 to 4 match no range, so 16 gives SNACK
        // while 7 gives BREAKFAST.
        val hour = SimpleDateFormat("HH", Locale.US).format(Date()).toIntOrNull() ?: 12
        return when (hour) {
            in 5..10 -> MealType.BREAKFAST
            in 11..15 -> MealType.LUNCH
            in 17..21 -> MealType.DINNER
            else -> MealType.SNACK
        }
    }

    fun selectTab(tab: AppTab) {
        val previous = _uiState.value.currentTab
        // Counts as already in capture only when on the capture tab with no overlay, so coming
        // back from an overlay is treated as a fresh entry that re-guesses the meal type.
        val wasInCapture = previous == AppTab.CAPTURE && _uiState.value.overlay == ActiveOverlay.NONE
        if (tab == AppTab.CAPTURE) {
            val isEnteringFresh = !wasInCapture
            val guessed = guessMealTypeByTime()
            _uiState.update {
                it.copy(
                    currentTab = AppTab.CAPTURE,
                    overlay = ActiveOverlay.NONE,
                    selectedMealType = if (isEnteringFresh) guessed else it.selectedMealType,
                    // 每次重新進入餐膳錄入頁都按時間預選餐別並重新顯示餐別選擇器；
                    // 已在錄入頁內時保留原有選擇。
                    showMealTypePicker = if (isEnteringFresh) true else it.showMealTypePicker,
                    errorMessage = null,
                )
            }
            startLivePreview()
        } else {
            // Leaving capture stops the preview and drops any leftover-measure context.
            stopLivePreview()
            _uiState.update {
                it.copy(
                    currentTab = tab,
                    overlay = ActiveOverlay.NONE,
                    showMealTypePicker = false,
                    leftoverMealId = null,
                    leftoverReturnsToReport = false,
                    errorMessage = null,
                )
            }
        }
    }

    fun openCaptureTab() = selectTab(AppTab.CAPTURE)

    fun confirmMealTypeSelection(type: MealType) {
        _uiState.update { it.copy(selectedMealType = type, showMealTypePicker = false) }
        // Reads the state after the update and restarts the preview only when it is off and no
        // photo is pending, so a photo already taken is kept.
        if (!_uiState.value.isLivePreviewOn && _uiState.value.pendingPhoto == null) {
            startLivePreview()
        }
    }

    fun dismissMealTypePicker() {
        _uiState.update { it.copy(showMealTypePicker = false) }
    }

    /**
     * Clears the leftover fields so the report opens without a leftover measure tied to it.
     */
    fun openMealReport(mealId: String) {
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.REPORT,
                reportMealId = mealId,
                leftoverMealId = null,
                leftoverReturnsToReport = false,
            )
        }
    }

    /**
     * The returnToReport argument is stored as leftoverReturnsToReport together with the meal id.
     */
    fun openLeftoverMeasure(mealId: String, returnToReport: Boolean = false) {
        stopLivePreview()
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.LEFTOVER,
                showMealTypePicker = false,
                leftoverMealId = mealId,
                leftoverReturnsToReport = returnToReport,
                errorMessage = null,
            )
        }
        // The base URL is read when the coroutine runs; a blank URL skips the fetch, and a failed
        // fetch leaves the state as it was.
        viewModelScope.launch {
            val url = _uiState.value.settings.esp32BaseUrl
            if (url.isBlank()) return@launch
            esp32Client.fetchLatest(url).onSuccess { sample ->
                _uiState.update {
                    // Sets hasSyncedEsp32Once together with the weights and the three calibration
                    // values from the same sample.
                    it.copy(
                        plateWeights = sample.toPlateWeights(),
                        hasSyncedEsp32Once = true,
                        plateCal1 = sample.cal1,
                        plateCal2 = sample.cal2,
                        plateCal3 = sample.cal3,
                    )
                }
            }
        }
    }

    /**
     * Clears any error while switching to the meal-plan overlay; the tab and the preview are not
     * changed.
     */
    fun openMealPlan() {
        _uiState.update { it.copy(overlay = ActiveOverlay.MEAL_PLAN, errorMessage = null) }
    }

}
