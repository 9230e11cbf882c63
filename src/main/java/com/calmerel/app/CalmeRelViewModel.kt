/*
 * Keeps one observable UI state for the CalmeRel screens and changes it in response to language,
 * login, registration and onboarding actions, writing each change to LocalStore before publishing
 * it. Construction reads the saved auth state, settings, profile and meals to build the first
 * state, picks a model file to load, and then starts ESP32 polling. The actions shown replace the
 * whole state with a copy, so collectors of uiState receive complete snapshots rather than partial
 * edits.
 */
package com.calmerel.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmerel.app.ai.ModelDownloader
import com.calmerel.app.ai.OnDeviceFoodAnalyzer
import com.calmerel.app.data.AppSettings
import com.calmerel.app.data.CameraViewConfig
import com.calmerel.app.data.DietaryRestriction
import com.calmerel.app.data.FoodItem
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.data.PlateRoiConfig
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.data.PlateZone
import com.calmerel.app.data.UserAccount
import com.calmerel.app.hardware.Esp32PlateClient
import com.calmerel.app.nutrition.NutritionEngine
import com.calmerel.app.util.CantoneseSpeaker
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model that drives the CalmeRel screens.
 */
class CalmeRelViewModel(internal val application: Application) : AndroidViewModel(application) {
    /**
     * Each collaborator is created once per view model and lives as long as it does.
     */
    internal val store = LocalStore(application)
    private val analyzer = OnDeviceFoodAnalyzer(application)
    private val modelDownloader = ModelDownloader(application)
    private val esp32Client = Esp32PlateClient(application)
    private val speaker = CantoneseSpeaker(application)

    /**
     * Assigned in init instead of here because the initial value depends on several store reads;
     * uiState is the read-only view handed to screens.
     */
    private val _uiState: MutableStateFlow<CalmeRelUiState>
    val uiState: StateFlow<CalmeRelUiState>

    private var previewJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * True while a photo event is being pulled and analysed; it blocks a second capture and stops
     * live readings from overwriting pendingWeights.
     */
    @Volatile
    private var isRemoteCaptureInFlight = false
    /**
     * False until the first successful fetch, which only records the hardware tare count as a
     * baseline, so an already nonzero count does not clear saved bowl tares.
     */
    @Volatile
    private var hasSyncedInitialTareCount = false

    init {
        val auth = store.loadAuthState()
        val settings = store.loadSettings()
        // If currentUserId matches no account, currentUser is null, so the profile falls back to a
        // default HealthProfile, meals are empty and showOnboarding is false.
        val currentUser = auth.accounts.firstOrNull { it.id == auth.currentUserId }
        val profile = currentUser?.let { store.loadProfile(it.id, it.name) } ?: HealthProfile()
        val meals = currentUser?.let { store.loadMeals(it.id) }.orEmpty()
        // This must happen before the model lookup below, because updateSettings and
        // loadLocalModel read _uiState.value.
        _uiState = MutableStateFlow(
            CalmeRelUiState(
                currentUser = currentUser,
                availableAccounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                showOnboarding = currentUser != null && !currentUser.onboardingCompleted,
                profile = profile,
                settings = settings,
                meals = meals,
                hasAllFilesAccess = store.hasAllFilesAccess(),
                selectedMealType = guessMealTypeByTime(),
                esp32StatusText = if (settings.isEnglish) "Waiting for ESP32-CAM..." else "等待連線 ESP32-CAM..."
            )
        )
        uiState = _uiState.asStateFlow()
        speaker.setLanguage(settings.isEnglish)

        // Prefer the saved model if it still exists, otherwise look for any available one.
        val resolvedModelPath = settings.modelPath
            .takeIf { it.isNotBlank() && File(it).exists() }
            ?: store.findAvailableModelPath()
        // For example, if the saved path is blank or its file was deleted, findAvailableModelPath
        // supplies one. A different path is written back to settings before loading, and if
        // neither source yields a path, no model is loaded.
        if (!resolvedModelPath.isNullOrBlank()) {
            if (resolvedModelPath != settings.modelPath) {
                updateSettings(_uiState.value.settings.copy(modelPath = resolvedModelPath))
            }
            loadLocalModel(resolvedModelPath)
        }
        // Polling starts last, once the state flow exists and any model load has begun.
        startEsp32PollingLoop()
    }

    private fun isEn(): Boolean = _uiState.value.settings.isEnglish
    /**
     * Chooses the string from the language setting at the moment of the call, not when the message
     * is shown.
     */
    private fun msg(zh: String, en: String): String = if (isEn()) en else zh

    fun setLanguage(languageCode: String) {
        // Any code other than exactly "en", such as "EN" or "fr", is stored as "zh".
        val normalized = if (languageCode == "en") "en" else "zh"
        val updatedSettings = _uiState.value.settings.copy(language = normalized)
        // Settings are saved before the state changes, so a reload after this point keeps the new
        // language.
        store.saveSettings(updatedSettings)
        speaker.setLanguage(normalized == "en")
        // The status and debug texts are rebuilt in the new language from the current flags.
        // Status checks model loaded first, then loading, then not ready.
        _uiState.update { state ->
            state.copy(
                settings = updatedSettings,
                modelStatusText = if (state.isModelLoaded) {
                    if (normalized == "en") "Ready" else "已就緒"
                } else if (state.isLoadingModel) {
                    if (normalized == "en") "Loading..." else "準備中..."
                } else {
                    if (normalized == "en") "Not Ready" else "未就緒"
                },
                esp32StatusText = if (state.esp32Connected) {
                    // Weights are shown to one decimal place, so 12.345 g appears as "12.3g".
                    if (normalized == "en") {
                        "ESP32-CAM Connected | S1: ${"%.1f".format(state.pendingWeights.s1Grams)}g · S2: ${"%.1f".format(state.pendingWeights.s2Grams)}g · S3: ${"%.1f".format(state.pendingWeights.s3Grams)}g"
                    } else {
                        "已連線 ESP32-CAM｜S1: ${"%.1f".format(state.pendingWeights.s1Grams)}g · S2: ${"%.1f".format(state.pendingWeights.s2Grams)}g · S3: ${"%.1f".format(state.pendingWeights.s3Grams)}g"
                    }
                } else {
                    if (normalized == "en") {
                        "ESP32-CAM disconnected (connect phone to Wi-Fi: ESP32-CAM-Photo)"
                    } else {
                        "未連到 ESP32-CAM（請確認手機已連上 ESP32-CAM-Photo 熱點）"
                    }
                },
                statusBanner = if (normalized == "en") {
                    "Switched language to English."
                } else {
                    "已切換介面語言為繁體中文。"
                }
            )
        }
    }

    /**
     * Reads each account's full meal list only to take its size, so the work grows with the number
     * of accounts times their meals. If two accounts share an id, associate keeps the later one.
     */
    private fun buildAccountMealCounts(accounts: List<UserAccount>): Map<String, Int> {
        return accounts.associate { account ->
            account.id to store.loadMeals(account.id).size
        }
    }

    /**
     * On success, the auth state is read again from the store so the accounts list matches what
     * was saved. Analysis, detection and consultation fields are cleared so results from the
     * earlier session do not carry over.
     */
    fun login(username: String, password: String) {
        store.loginAccount(username, password)
            .onSuccess { account ->
                val auth = store.loadAuthState()
                val profile = store.loadProfile(account.id, account.name)
                val meals = store.loadMeals(account.id)
                _uiState.update {
                    it.copy(
                        currentUser = account,
                        availableAccounts = auth.accounts,
                        accountMealCounts = buildAccountMealCounts(auth.accounts),
                        showOnboarding = !account.onboardingCompleted,
                        errorBanner = null,
                        currentTab = AppTab.HOME,
                        overlay = ActiveOverlay.NONE,
                        profile = profile,
                        meals = meals,
                        isAnalyzing = false,
                        statusBanner = if (account.onboardingCompleted) {
                            "歡迎回來，${account.name}！"
                        } else {
                            "歡迎，${account.name}！請先完成 3 步健康資料引導。"
                        }
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    // Falls back to a fixed message when the exception has no message.
                    it.copy(errorBanner = error.message ?: "登入失敗")
                }
            }
    }

    fun register(username: String, displayName: String, password: String, confirmPassword: String) {
        // The mismatch check runs before registerAccount, so a mismatch creates no account.
        if (password != confirmPassword) {
            _uiState.update {
                it.copy(errorBanner = "兩次輸入的密碼不一致，請重新確認。")
            }
            return
        }
        store.registerAccount(username, displayName, password)
            .onSuccess { account ->
                val auth = store.loadAuthState()
                val profile = store.loadProfile(account.id, account.name)
                // A new account always starts with an empty meal list and onboarding still to do.
                _uiState.update {
                    it.copy(
                        currentUser = account,
                        availableAccounts = auth.accounts,
                        accountMealCounts = buildAccountMealCounts(auth.accounts),
                        showOnboarding = true,
                        errorBanner = null,
                        currentTab = AppTab.HOME,
                        overlay = ActiveOverlay.NONE,
                        profile = profile,
                        meals = emptyList(),
                        isAnalyzing = false,
                        statusBanner = "註冊成功！請跟隨以下 3 步快速填寫健康資料。"
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(errorBanner = error.message ?: "註冊失敗")
                }
            }
    }

    fun completeOnboarding(
        profile: HealthProfile,
        fontScale: Float,
        autoSpeakReport: Boolean
    ) {
        // Does nothing when no user is logged in.
        val user = _uiState.value.currentUser ?: return
        // A blank or whitespace-only name, such as "  ", is replaced with the account's own name.
        val cleanProfile = profile.copy(
            name = profile.name.trim().ifEmpty { user.name }
        )
        store.saveProfile(user.id, cleanProfile)
        // The profile is saved first, then the account is marked complete under the cleaned name.
        // The returned auth state supplies the updated account list.
        val authState = store.markOnboardingCompleted(user.id, cleanProfile.name)
        val updatedSettings = _uiState.value.settings.copy(
            fontScale = fontScale,
            autoSpeakReport = autoSpeakReport
        )
        store.saveSettings(updatedSettings)
        // If the returned list no longer contains this user, a local copy marked complete is used
        // so the state still leaves onboarding.
        val newUser = authState.accounts.find { it.id == user.id } ?: user.copy(
            name = cleanProfile.name,
            onboardingCompleted = true
        )
        // accountMealCounts is kept as it was, since completing onboarding adds no meals.
        _uiState.update {
            it.copy(
                currentUser = newUser,
                availableAccounts = authState.accounts,
                showOnboarding = false,
                errorBanner = null,
                currentTab = AppTab.HOME,
                overlay = ActiveOverlay.NONE,
                profile = cleanProfile,
                settings = updatedSettings,
                statusBanner = "已完成個人健康檔案設定，${cleanProfile.name}可以開始使用 CalmeRel！"
            )
        }
    }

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
                availableAccounts = refreshed.accounts,
                showOnboarding = false,
                currentTab = AppTab.HOME,
                statusBanner = "已略過引導，你隨時可在「健康與設定」補填個人健康資料。",
                errorBanner = null,
            )
        }
    }

    fun reopenOnboarding() {
        if (_uiState.value.currentUser == null) return
        _uiState.update { it.copy(showOnboarding = true, overlay = ActiveOverlay.NONE, errorBanner = null) }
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
                availableAccounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                showOnboarding = false,
                currentTab = AppTab.HOME,
                overlay = ActiveOverlay.NONE,
                showMealTypePicker = false,
                pendingPhoto = null,
                meals = emptyList(),
                selectedMealId = null,
                leftoverMealId = null,
                leftoverReturnToReport = false,
                errorBanner = null,
                statusBanner = "已安全登出帳戶。",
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
                    availableAccounts = auth.accounts,
                    accountMealCounts = buildAccountMealCounts(auth.accounts),
                    showOnboarding = false,
                    currentTab = AppTab.HOME,
                    overlay = ActiveOverlay.NONE,
                    showMealTypePicker = false,
                    pendingPhoto = null,
                    meals = emptyList(),
                    selectedMealId = null,
                    leftoverMealId = null,
                    leftoverReturnToReport = false,
                    errorBanner = null,
                    statusBanner = "帳戶「${user.name}」及所有健康檔案、餐膳紀錄與相片已從本機永久刪除。",
                )
            }
        }
        // On failure only errorBanner changes; currentUser is not cleared, so the user stays
        // signed in, and a failure without a message gets a fixed fallback text.
        result.exceptionOrNull()?.let { error ->
            _uiState.update { it.copy(errorBanner = error.message ?: "刪除帳戶失敗") }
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
                availableAccounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                statusBanner = "已還原示範帳戶（陳美玲含完整餐膳紀錄／黃伯空白體驗）。",
                errorBanner = null,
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
                    errorBanner = null,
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
                    leftoverReturnToReport = false,
                    errorBanner = null,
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
                selectedMealId = mealId,
                leftoverMealId = null,
                leftoverReturnToReport = false,
            )
        }
    }

    /**
     * The returnToReport argument is stored as leftoverReturnToReport together with the meal id.
     */
    fun openLeftoverMeasure(mealId: String, returnToReport: Boolean = false) {
        stopLivePreview()
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.LEFTOVER,
                showMealTypePicker = false,
                leftoverMealId = mealId,
                leftoverReturnToReport = returnToReport,
                errorBanner = null,
            )
        }
        // The base URL is read when the coroutine runs; a blank URL skips the fetch, and a failed
        // fetch leaves the state as it was.
        viewModelScope.launch {
            val url = _uiState.value.settings.esp32BaseUrl
            if (url.isBlank()) return@launch
            esp32Client.fetchLatest(url).onSuccess { sample ->
                _uiState.update {
                    // Sets the raw weights and the three calibration values from the same sample.
                    it.copy(
                        lastRawSensorWeights = sample.toPlateWeights(),
                        calFactorS1 = sample.cal1,
                        calFactorS2 = sample.cal2,
                        calFactorS3 = sample.cal3,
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
        _uiState.update { it.copy(overlay = ActiveOverlay.MEAL_PLAN, errorBanner = null) }
    }

    /**
     * A new menu comes only from raising mealPlanVariant by one, so variant 3 becomes 4, and the
     * toast is set in the same atomic update.
     */
    fun shuffleMealPlan() {
        _uiState.update {
            it.copy(
                mealPlanVariant = it.mealPlanVariant + 1,
                statusBanner = msg("已為你換上一組新的今日適配餐單！", "Generated a fresh tailored menu for today!")
            )
        }
    }

    fun closeOverlay() {
        // Speech stops on every close path, including the one that goes back from the Leftover
        // dialog to the report.
        speaker.stop()
        // The Leftover dialog returns to the report when it was opened from there; otherwise it
        // closes and, on the CAPTURE tab without a pending photo, restarts the camera preview.
        val cur = _uiState.value
        if (cur.overlay == ActiveOverlay.LEFTOVER) {
            if (cur.leftoverReturnToReport && cur.leftoverMealId != null) {
                _uiState.update {
                    it.copy(
                        overlay = ActiveOverlay.REPORT,
                        selectedMealId = cur.leftoverMealId,
                        leftoverMealId = null,
                        leftoverReturnToReport = false
                    )
                }
            } else {
                // This is read from the cur snapshot taken before the update, because the update
                // below does not change currentTab or pendingPhoto.
                val restartCamera = cur.currentTab == AppTab.CAPTURE && cur.pendingPhoto == null
                _uiState.update {
                    it.copy(
                        overlay = ActiveOverlay.NONE,
                        leftoverMealId = null,
                        leftoverReturnToReport = false
                    )
                }
                if (restartCamera) startLivePreview()
            }
            return
        }
        // Non-leftover overlay close. If we are on the CAPTURE tab with no pending photo, the
        // camera preview was showing before the overlay opened, so restart it.
        val wantsCamera = cur.currentTab == AppTab.CAPTURE && cur.pendingPhoto == null
        _uiState.update {
            it.copy(
                overlay = ActiveOverlay.NONE
            )
        }
        if (wantsCamera) startLivePreview()
    }

    fun dismissBanners() {
        _uiState.update { it.copy(statusBanner = null, errorBanner = null) }
    }

    fun setMealType(type: MealType) {
        _uiState.update { it.copy(selectedMealType = type) }
    }

    fun setManualWeights(s1: Double, s2: Double, s3: Double) {
        // Each weight is clamped to 0..2000 grams, so -5.0 becomes 0.0 and 2500.0 becomes 2000.0,
        // and fromSensor is set to false whenever weights are entered here.
        _uiState.update {
            it.copy(
                pendingWeights = it.pendingWeights.copy(
                    s1Grams = s1.coerceIn(0.0, 2000.0),
                    s2Grams = s2.coerceIn(0.0, 2000.0),
                    s3Grams = s3.coerceIn(0.0, 2000.0),
                    fromSensor = false
                )
            )
        }
    }

    fun setCapturedPhoto(bitmap: Bitmap) {
        // Stop the live preview so the captured photo is not painted over by camera frames.
        stopLivePreview()
        _uiState.update {
            it.copy(
                pendingPhoto = bitmap,
                statusBanner = "已取得餐盤相片，可按「開始本地 AI 辨識」。",
                errorBanner = null
            )
        }
    }

    fun setCapturedPhotoFromUri(uri: Uri) {
        viewModelScope.launch {
            // Decoding runs off the main thread, and the result comes back to viewModelScope
            // before the state is touched.
            val bmp = withContext(Dispatchers.IO) {
                CapturedPhotoBitmap(this@CalmeRelViewModel, uri).decode()
            }
            if (bmp != null) {
                setCapturedPhoto(bmp)
            } else {
                // A null decode leaves any earlier pendingPhoto in place and shows only an error.
                _uiState.update { it.copy(errorBanner = "無法讀取所選圖片，請重新選擇。") }
            }
        }
    }

    fun loadMealPhoto(path: String?): Bitmap? {
        // This runs synchronously on the caller's thread.
        return store.loadPhoto(path)
    }

    fun importModelFromUri(uri: Uri) {
        viewModelScope.launch {
            // The processing flag and the status text are set before the copy begins, so the UI
            // shows progress for the whole IO step.
            _uiState.update { it.copy(isLoadingModel = true, modelStatusText = "準備中...", errorBanner = null) }
            
            val result = withContext(Dispatchers.IO) {
                ImportModelResult(this@CalmeRelViewModel, uri).load()
            }
            
            result.onSuccess { copiedPath ->
                // Update settings and load local model
                updateSettings(_uiState.value.settings.copy(modelPath = copiedPath))
                loadLocalModel(copiedPath)
            }
            
            result.onFailure { e ->
                _uiState.update { 
                    // On failure the processing flag is cleared and modelStatusText goes back to
                    // its not-ready label, and the exception message is shown in the error.
                    it.copy(
                        isLoadingModel = false, 
                        modelStatusText = "未就緒", 
                        errorBanner = "模型匯入失敗：${e.message}"
                    )
                }
            }
        }
    }

    fun downloadModel(url: String, fileName: String, hfToken: String) {
        // Returns silently while a download is running, so a second request cannot start a second
        // job.
        if (_uiState.value.isDownloadingModel) return
        val cleanedUrl = url.trim()
        if (cleanedUrl.isEmpty()) {
            _uiState.update { it.copy(errorBanner = "請輸入有效的模型下載網址。") }
            return
        }
        // The trimmed token is saved to settings before the file name is checked, so it stays
        // saved even if the name is rejected below.
        updateSettings(_uiState.value.settings.copy(hfToken = hfToken.trim()))
        
        val safeFileName = fileName.trim().takeIf { it.isNotEmpty() } ?: "gemma-3n-E2B-it-int4.task"
        val destFile = File(store.preferredDownloadDir(), safeFileName)
        val downloadDirPath = File(store.preferredDownloadDir(), ".").canonicalPath
        // The name is resolved inside the download directory and must still lie within it. For
        // example, "../x.task" resolves outside the directory and is rejected. A bare "." resolves
        // to the directory itself, lacks the trailing separator and is also rejected.
        if (!destFile.canonicalPath.startsWith(downloadDirPath + File.separator)) {
            _uiState.update {
                it.copy(errorBanner = msg("請輸入有效的模型檔案名稱。", "Please enter a valid model file name."))
            }
            return
        }
        
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloadingModel = true,
                    downloadProgress = 0f,
                    downloadStatusText = msg("連線中，準備下載本地 AI...", "Connecting to download Local AI..."),
                    errorBanner = null,
                )
            }
            val result = modelDownloader.download(cleanedUrl, destFile, hfToken) { downloaded, total ->
                val downloadedMb = downloaded.toDouble() / 1048576.0
                val progress = if (total > 0L) {
                    (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                } else {
                    // A total of zero or less means the size is unknown. Progress then stays at 0
                    // and the status shows only the bytes received.
                    0f
                }
                val statusText = if (total > 0L) {
                    msg(
                        "下載本地 AI：${"%.1f".format(downloadedMb)} / ${"%.1f".format(total.toDouble() / 1048576.0)} MB（${(progress * 100).toInt()}%）",
                        "Downloading Local AI: ${"%.1f".format(downloadedMb)} / ${"%.1f".format(total.toDouble() / 1048576.0)} MB (${(progress * 100).toInt()}%)"
                    )
                } else {
                    msg(
                        "下載本地 AI：已接收 ${"%.1f".format(downloadedMb)} MB...",
                        "Downloading Local AI: ${"%.1f".format(downloadedMb)} MB..."
                    )
                }
                _uiState.update {
                    it.copy(
                        downloadProgress = progress,
                        downloadStatusText = statusText
                    )
                }
            }
            
            result.onSuccess { downloaded ->
                _uiState.update {
                    it.copy(
                        isDownloadingModel = false,
                        downloadProgress = 1f,
                        downloadStatusText = msg("下載完成，正在啟動本地 AI...", "Download complete, starting Local AI...")
                    )
                }
                // The path is saved to settings before loading, so the settings record it even if
                // loading then fails.
                updateSettings(_uiState.value.settings.copy(modelPath = downloaded.absolutePath))
                loadLocalModel(downloaded.absolutePath)
            }
            
            // The coroutine CancellationException is the java.util.concurrent class, so a
            // cancelled download is reported as cancelled and no error is shown.
            result.onFailure { throwable ->
                val isCancelled = throwable is CancellationException
                _uiState.update {
                    it.copy(
                        isDownloadingModel = false,
                        downloadProgress = 0f,
                        downloadStatusText = if (isCancelled) msg("已取消下載", "Download cancelled") else msg("下載失敗", "Download failed"),
                        errorBanner = if (isCancelled) null else throwable.message ?: msg("本地 AI 下載失敗", "Local AI download failed")
                    )
                }
            }
        }
    }

    fun downloadModelFromDemoServer(serverInput: String) {
        val cleanedInput = serverInput.trim()
        if (cleanedInput.isEmpty()) {
            _uiState.update {
                it.copy(
                    errorBanner = msg(
                        "請輸入現場電腦分享位址（例如 http://192.168.137.1:8088）。",
                        "Please enter the Demo PC Server address (e.g. http://192.168.137.1:8088)."
                    )
                )
            }
            return
        }
        
        val normalizedWithScheme = if (cleanedInput.startsWith("http://", ignoreCase = true) || cleanedInput.startsWith("https://", ignoreCase = true)) {
            cleanedInput
        } else {
            "http://$cleanedInput"
        }
        
        // Input ending in .task is the model URL itself; otherwise it is the server base URL.
        val (baseUrl, modelUrl) = if (normalizedWithScheme.endsWith(".task", ignoreCase = true)) {
            normalizedWithScheme.substringBeforeLast('/') to normalizedWithScheme
        } else {
            val base = normalizedWithScheme.trimEnd('/')
            base to "$base/model.task"
        }
        updateSettings(_uiState.value.settings.copy(demoServerUrl = baseUrl))
        // Passes an empty token, which downloadModel saves to settings in place of any stored
        // Hugging Face token.
        downloadModel(modelUrl, "gemma-3n-E2B-it-int4.task", "")
    }

    fun refreshStorageAccessAndAutoScanModel() {
        val granted = store.hasAllFilesAccess()
        _uiState.update { it.copy(hasAllFilesAccess = granted) }
        val state = _uiState.value
        // Auto-scan does nothing while a model is loaded, loading or downloading, so it never
        // replaces a model in use.
        if (state.isModelLoaded || state.isLoadingModel || state.isDownloadingModel) {
            return
        }
        val discovered = store.findAvailableModelPath()
        // Finding nothing is silent here, unlike scanAndLoadPreloadedModel, which shows an error.
        if (discovered.isNullOrBlank()) return
        updateSettings(state.settings.copy(modelPath = discovered))
        loadLocalModel(discovered)
    }

    /**
     * Resets the state at once instead of waiting for the job to finish. The job's own failure
     * handler may later write the same cancelled status.
     */
    fun cancelModelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        _uiState.update {
            it.copy(
                isDownloadingModel = false,
                downloadProgress = 0f,
                downloadStatusText = msg("已取消下載", "Download cancelled")
            )
        }
    }

    fun scanAndLoadPreloadedModel() {
        val granted = store.hasAllFilesAccess()
        _uiState.update { it.copy(hasAllFilesAccess = granted) }
        val preloadedModelPath = store.findAvailableModelPath()
        if (preloadedModelPath != null) {
            updateSettings(_uiState.value.settings.copy(modelPath = preloadedModelPath))
            loadLocalModel(preloadedModelPath)
        } else {
            _uiState.update {
                it.copy(
                    errorBanner = if (granted)
                        msg(
                            "在 Download/Calmerel/ 及 App 資料夾找不到 .task 檔案，請先放入檔案或使用「一鍵從現場電腦安裝本地 AI」。",
                            "No .task model found in Download/Calmerel/ or app folder. Place the file there or tap 1-Tap Fast Local AI Install."
                        )
                    else
                        msg(
                            "尚未允許讀取手機下載資料夾，請先按「允許讀取 Download/Calmerel/」授權。",
                            "Storage access not granted yet. Tap Allow Download/Calmerel/ first."
                        )
                )
            }
        }
    }

    /**
     * The path defaults to the one saved in settings. A blank path only sets an error message and
     * never touches the analyzer.
     */
    fun loadLocalModel(path: String = _uiState.value.settings.modelPath) {
        if (path.isBlank()) {
            _uiState.update {
                it.copy(
                    errorBanner = "請先選擇本地 AI 檔案（.task）。"
                )
            }
            return
        }

        // Loading runs in viewModelScope, so it is cancelled with the ViewModel and stays off the
        // caller's stack.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingModel = true,
                    modelStatusText = "準備中...",
                    errorBanner = null
                )
            }
            // The GPU preference is read from the current settings at load time, so changing it
            // later needs another call here to take effect.
            val result = analyzer.loadModel(path, _uiState.value.settings.preferGpu)
            // A success result also copies the analyzer's technical detail label, which is only
            // known after loading.
            if (result.isSuccess) {
                _uiState.update {
                    it.copy(
                        isLoadingModel = false,
                        isModelLoaded = true,
                        modelStatusText = "已就緒",
                        modelDetailText = analyzer.technicalDetailLabel,
                        statusBanner = "本地 AI 已就緒！"
                    )
                }
            }
            // On failure the state is marked not ready, so a model that loaded earlier is no
            // longer reported as ready. A null exception message falls back to a generic text.
            result.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        isLoadingModel = false,
                        isModelLoaded = false,
                        modelStatusText = "未就緒",
                        modelDetailText = "載入失敗",
                        errorBanner = error.message ?: "無法載入模型"
                    )
                }
            }
        }
    }

    fun analyzeCurrentPlate() {
        val current = _uiState.value
        // A second call while an analysis is running is ignored.
        if (current.isAnalyzing) return

        // Prefer the live frame while preview runs, otherwise the captured photo.
        val frame = if (current.isLivePreviewOn && current.livePreviewFrame != null) {
            current.livePreviewFrame
        } else {
            current.pendingPhoto ?: current.livePreviewFrame
        }

        // The preview is stopped even when no frame turns out to be available.
        stopLivePreview()

        if (frame == null) {
            _uiState.update {
                it.copy(
                    errorBanner = msg(
                        "請先開啟即時預覽、拍攝餐盤相片或由 ESP32-CAM 接收相片。",
                        "Please start Live Preview, take a photo, or capture from ESP32-CAM first."
                    )
                )
            }
            return
        }

        // The chosen frame is stored as the pending photo, so a live frame survives after the
        // preview stops.
        _uiState.update {
            it.copy(
                pendingPhoto = frame
            )
        }

        // This snapshot is taken after pendingPhoto is set. The weights, profile and settings used
        // below come from it rather than from later state.
        val state = _uiState.value

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isAnalyzing = true,
                    aiStreamPreview = "",
                    statusBanner = if (analyzer.isLoaded) "本地 AI 正在辨識餐盤食物..." else null,
                    errorBanner = null
                )
            }

            // Without a loaded model, the fallback preview is built from the pending weights and
            // shown for manual editing. The analyzer is never called.
            if (!analyzer.isLoaded) {
                val fallback = analyzer.createFallbackPreview(state.pendingWeights)
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        overlay = ActiveOverlay.REVIEW,
                        pendingItems = fallback.items,
                        pendingAiSummary = fallback.aiSummaryZh,
                        pendingRecognizerName = fallback.recognizerName,
                        statusBanner = "尚未載入本地模型，已帶入預設結果供你修改測試。"
                    )
                }
                return@launch
            }

            // Each streamed partial replaces aiStreamPreview, which was cleared to an empty
            // string just before.
            val result = analyzer.analyzePlate(
                bitmap = frame,
                weights = state.pendingWeights,
                profile = state.profile,
                useFixedRoiCrop = state.settings.useFixedRoiCrop,
                roiConfig = state.settings.roiConfig,
                cameraView = state.settings.cameraView,
                onStreamProgress = { partial ->
                    _uiState.update {
                        it.copy(
                            aiStreamPreview = partial
                        )
                    }
                }
            )

            result.onSuccess { analysis ->
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        overlay = ActiveOverlay.REVIEW,
                        pendingItems = analysis.items,
                        pendingAiSummary = analysis.aiSummaryZh,
                        pendingRecognizerName = analysis.recognizerName,
                        statusBanner = "本地 AI 辨識完成，請逐格確認菜式。"
                    )
                }
            }

            // A failure still opens the review overlay, with the fallback list and the error
            // message in the state, so the user is never left without items to edit.
            result.onFailure { error ->
                val fallback = analyzer.createFallbackPreview(state.pendingWeights)
                _uiState.update {
                    it.copy(
                        isAnalyzing = false,
                        overlay = ActiveOverlay.REVIEW,
                        pendingItems = fallback.items,
                        pendingAiSummary = fallback.aiSummaryZh,
                        pendingRecognizerName = fallback.recognizerName,
                        errorBanner = "AI 辨識出現錯誤（${error.message}），已改用預設清單供手動修改。"
                    )
                }
            }
        }
    }

    /**
     * An index outside the list leaves the items unchanged, but the state is still rewritten with
     * a copied list.
     */
    fun replacePendingItemFood(index: Int, newFood: FoodItem) {
        _uiState.update { current ->
            val newItems = current.pendingItems.toMutableList()
            if (index in newItems.indices) {
                // A user-chosen food is marked as corrected with full confidence (1.0), replacing
                // whatever score the analyzer gave.
                newItems[index] = newItems[index].copy(
                    food = newFood,
                    confidence = 1.0,
                    corrected = true
                )
            }
            current.copy(pendingItems = newItems)
        }
    }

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
                    corrected = true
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
                corrected = true
            )
            state.copy(pendingItems = state.pendingItems + newItem)
        }
    }

    fun confirmAndSaveMeal() {
        val state = _uiState.value
        val userId = state.currentUser?.id ?: return
        // An empty draft saves nothing and only sets an error message.
        if (state.pendingItems.isEmpty()) {
            _uiState.update { it.copy(errorBanner = "至少需要保留一道食物才能產生營養報告。") }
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
        val savedPhotoPath = state.pendingPhoto?.let { bm ->
            runCatching {
                val rotated = OnDeviceFoodAnalyzer.applyCameraTransform(bm, state.settings.cameraView)
                store.savePhoto(userId, rotated, mealId)
            }.getOrNull()
        }

        val newMealRecord = MealRecord(
            id = mealId,
            mealTypeKey = state.selectedMealType.key,
            timestampMillis = recordDate.time,
            dateStr = dateStr,
            timeStr = timeStr,
            photoPath = savedPhotoPath,
            weights = state.pendingWeights,
            items = state.pendingItems,
            aiSummaryZh = state.pendingAiSummary,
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
                statusBanner = msg("已儲存餐膳並產生營養報告！", "Meal saved and nutrition report generated!"),
                errorBanner = null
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
                isEn = state.settings.isEnglish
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
                    leftoverRecordedAt = leftoverRecordTime // Time the leftovers were recorded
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
                statusBanner = msg("已記錄吃後剩餘量：進食 $appetitePct%（${assessment.label}）！", "Leftovers saved: $appetitePct% eaten (${assessment.label})!"),
                errorBanner = null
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

    // Polls the plate for its latest reading; a new photo event starts an analysis.
    private fun startEsp32PollingLoop() {
        viewModelScope.launch {
            // isActive turns false when viewModelScope is cancelled, which ends the loop.
            while (isActive) {
                val cfg = _uiState.value.settings
                val isLiveFeedActive = _uiState.value.isLivePreviewOn
                val isCalibMode = _uiState.value.overlay == ActiveOverlay.LEFTOVER

                // Polling needs auto-poll, live preview or the leftover calibration overlay, and
                // never runs with a blank base URL; otherwise the pass only sleeps.
                val shouldPoll = (cfg.autoPollEsp32 || isLiveFeedActive || isCalibMode) && cfg.esp32BaseUrl.isNotBlank()
                if (shouldPoll) {
                    val res = esp32Client.fetchLatest(cfg.esp32BaseUrl)
                    if (res.isSuccess) {
                        val latest = res.getOrThrow()

                        val prevEventId = _uiState.value.lastEsp32EventId
                        val prevTare = _uiState.value.lastEsp32TareCount

                        var activeSettings = _uiState.value.settings
                        if (!hasSyncedInitialTareCount) {
                            hasSyncedInitialTareCount = true
                            _uiState.update { it.copy(lastEsp32TareCount = latest.tareCount) }
                        } else if (latest.tareCount > prevTare) {
                            // bowlTareCustomized is set, so the tare still counts as chosen, now at
                            // 0.0 g per sensor.
                            activeSettings = if (activeSettings.hasBowlTare) {
                                val cleared = activeSettings.copy(
                                    bowlTareS1 = 0.0, bowlTareS2 = 0.0, bowlTareS3 = 0.0, bowlTareCustomized = true
                                )
                                store.saveSettings(cleared)
                                cleared
                            } else activeSettings
                            _uiState.update { current ->
                                current.copy(
                                    settings = activeSettings,
                                    lastEsp32TareCount = latest.tareCount,
                                    pendingWeights = PlateWeights(0.0, 0.0, 0.0, true, latest.eventId),
                                    lastRawSensorWeights = latest.toPlateWeights(),
                                    statusBanner = if (current.currentUser != null) {
                                        msg("餐盤硬體已完成不鏽鋼兜去皮歸零（S1/S2/S3 = 0.0g）！", "Hardware bowl tare complete (S1/S2/S3 = 0.0g)!")
                                    } else current.statusBanner
                                )
                            }
                        }

                        // Uses activeSettings rather than cfg, so tares zeroed just above apply to
                        // this same reading.
                        val netWeights = latest.toNetPlateWeights(activeSettings.bowlTareS1, activeSettings.bowlTareS2, activeSettings.bowlTareS3)
                        val s3Text = "%.1f".format(netWeights.s3Grams)
                        val s2Text = "%.1f".format(netWeights.s2Grams)
                        val s1Text = "%.1f".format(netWeights.s1Grams)
                        val telemetryText = if (isEn()) {
                            "ESP32-CAM Connected | S3(L): ${s3Text}g · S2(TR): ${s2Text}g · S1(BR): ${s1Text}g"
                        } else {
                            "已連線 ESP32-CAM｜S3(左): ${s3Text}g · S2(右上): ${s2Text}g · S1(右下): ${s1Text}g"
                        }

                        _uiState.update { current ->
                            val shouldTrackLiveWeights = current.isLivePreviewOn && !isRemoteCaptureInFlight && !current.isAnalyzing
                            current.copy(
                                pendingWeights = if (shouldTrackLiveWeights) netWeights else current.pendingWeights,
                                esp32Connected = true,
                                lastRawSensorWeights = latest.toPlateWeights(),
                                calFactorS1 = latest.cal1,
                                calFactorS2 = latest.cal2,
                                calFactorS3 = latest.cal3,
                                esp32StatusText = telemetryText
                            )
                        }

                        val checkState = _uiState.value
                        if (checkState.currentUser != null && !checkState.showOnboarding && checkState.overlay != ActiveOverlay.LEFTOVER) {
                            // A capture starts only for a positive event id that differs from the
                            // last handled one and has a photo; id 0 or a repeated id does
                            // nothing.
                            if (!isRemoteCaptureInFlight && !checkState.isAnalyzing && latest.eventId > 0L && latest.eventId != prevEventId && latest.hasPhoto) {
                                isRemoteCaptureInFlight = true
                                try {
                                    // The event id is stored before analysis so later polls skip
                                    // this event; the meal type is kept on the capture tab and
                                    // otherwise guessed from the time.
                                    _uiState.update {
                                        it.copy(
                                            lastEsp32EventId = latest.eventId,
                                            selectedMealType = if (it.currentTab == AppTab.CAPTURE) it.selectedMealType else guessMealTypeByTime(),
                                            pendingWeights = netWeights
                                        )
                                    }
                                    pullEsp32PhotoAndAnalyze(cfg.esp32BaseUrl)
                                } finally {
                                    isRemoteCaptureInFlight = false
                                }
                            }
                        } else if (latest.eventId > checkState.lastEsp32EventId) {
                            _uiState.update { it.copy(lastEsp32EventId = latest.eventId) }
                        }
                    } else {
                        // A failed fetch changes only the connection flag and status text; last
                        // weights and event ids stay as they were.
                        _uiState.update {
                            it.copy(
                                esp32Connected = false,
                                esp32StatusText = msg(
                                    "未連到 ESP32-CAM（請確認手機已連上 ESP32-CAM-Photo 熱點）",
                                    "ESP32-CAM disconnected (connect phone to Wi-Fi: ESP32-CAM-Photo)"
                                )
                            )
                        }
                    }
                }
                // Checked after every pass, even when no fetch ran: 1000 ms with live preview or
                // the leftover overlay, 1500 ms otherwise.
                val pollDelayMs = if (_uiState.value.isLivePreviewOn || _uiState.value.overlay == ActiveOverlay.LEFTOVER) 1000L else 1500L
                delay(pollDelayMs)
            }
        }
    }

    /**
     * Sets the calibration text to empty and calibrationFeedbackIsError to false in one update.
     */
    fun clearCalibrationFeedback() {
        _uiState.update { it.copy(calibrationFeedback = "", calibrationFeedbackIsError = false) }
    }

    fun sendRemoteScaleCalibration(cmd: String, slot: Int = 0, grams: Double = 0.0) {
        // Returns without effect while a command is being tracked; each ending path of the
        // coroutine below resets this flag to false.
        if (_uiState.value.isCalibratingScale) return
        // Trimmed, so an address of only spaces is treated as blank and rejected.
        val baseUrl = _uiState.value.settings.esp32BaseUrl.trim()
        if (baseUrl.isBlank()) {
            _uiState.update {
                it.copy(
                    calibrationFeedback = msg("請先設定 ESP32-CAM 位址。", "Please set ESP32-CAM address first."),
                    calibrationFeedbackIsError = true,
                )
            }
            return
        }

        // Calibration ("c") needs a sensor in 1..3 and a positive reference weight.
        if (cmd == "c") {
            if (slot !in 1..3 || grams <= 0.0) {
                _uiState.update {
                    it.copy(
                        calibrationFeedback = msg("請輸入大於 0 的標準重量（克）。", "Please enter a valid weight > 0 g."),
                        calibrationFeedbackIsError = true,
                    )
                }
                return
            }
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isCalibratingScale = true,
                    calibrationFeedback = msg(
                        "已送出指令，等待 LOLIN D32 餐盤執行（約 1–2 秒）...",
                        "Command sent, waiting for LOLIN D32 plate (1–2s)...",
                    ),
                    calibrationFeedbackIsError = false,
                )
            }

            // On success the result carries the command id that the plate's acknowledgement is
            // compared against.
            val sendResult = esp32Client.sendCalibrationCommand(baseUrl, cmd, slot, grams)
            if (sendResult.isFailure) {
                _uiState.update {
                    it.copy(
                        isCalibratingScale = false,
                        calibrationFeedback = msg(
                            "無法連線至 ESP32-CAM（${sendResult.exceptionOrNull()?.message}），請確認手機已連上 ESP32-CAM-Photo 熱點並燒錄最新版韌體。",
                            "Failed to reach ESP32-CAM (${sendResult.exceptionOrNull()?.message}). Connect to ESP32-CAM-Photo and ensure latest firmware is flashed.",
                        ),
                        calibrationFeedbackIsError = true,
                    )
                }
                return@launch
            }

            // Cannot throw here, because the failure case has already returned.
            val sentCmdId = sendResult.getOrThrow()
            var done = false
            // Poll up to 16 times, 450 ms apart, until the plate acknowledges the command.
            repeat(16) {
                delay(450)
                esp32Client.fetchLatest(baseUrl).onSuccess { latest ->
                    // Update the plate weights and calibration values on every poll.
                    _uiState.update { s ->
                        s.copy(
                            esp32Connected = true,
                            lastRawSensorWeights = latest.toPlateWeights(),
                            calFactorS1 = latest.cal1,
                            calFactorS2 = latest.cal2,
                            calFactorS3 = latest.cal3,
                        )
                    }
                    // The check uses >= rather than equality, so an acknowledgement for a later
                    // command also ends the wait; with sentCmdId 5, an ackCmdId of 6 counts.
                    if (latest.ackCmdId >= sentCmdId) {
                        done = true
                        _uiState.update { s ->
                            s.copy(
                                isCalibratingScale = false,
                                calibrationFeedback = if (latest.ackOk) "✓ ${latest.ackMsg}" else "✕ ${latest.ackMsg}",
                                calibrationFeedbackIsError = !latest.ackOk,
                            )
                        }
                        // onSuccess is inline, so this return leaves the whole coroutine rather
                        // than only the lambda.
                        return@launch
                    }
                }
                if (done) return@launch
            }

            // Reached only after all 16 polls pass without a matching acknowledgement.
            if (!done) {
                _uiState.update {
                    it.copy(
                        isCalibratingScale = false,
                        calibrationFeedback = msg(
                            "ESP32-CAM 已收到指令，但未收到 LOLIN D32 回覆；請確認 LOLIN D32 已開機、連上熱點並燒錄最新版韌體。",
                            "Command queued on ESP32-CAM, but LOLIN D32 did not reply. Check LOLIN D32 power, Wi-Fi, and firmware.",
                        ),
                        calibrationFeedbackIsError = true,
                    )
                }
            }
        }
    }

    fun toggleLivePreview() {
        // Which action runs depends only on the current isLivePreviewOn value.
        if (_uiState.value.isLivePreviewOn) stopLivePreview() else startLivePreview()
    }

    /**
     * 啟動串流預覽 (Live Preview MJPEG)
     */
    fun startLivePreview() {
        // Guards against a second call starting a parallel preview loop while one is already on.
        if (_uiState.value.isLivePreviewOn) return
        
        previewJob?.cancel()
        _uiState.update { it.copy(
            pendingPhoto = null,
            isLivePreviewOn = true,
            errorBanner = null // 清空舊的即時預覽錯誤
        )}

        // 立即抓取一次重量讀數
        viewModelScope.launch {
            // Settings are read when this coroutine runs; a blank base URL skips the weight read,
            // but the preview loop still starts.
            val cfg = _uiState.value.settings
            if (cfg.esp32BaseUrl.isNotBlank()) {
                esp32Client.fetchLatest(cfg.esp32BaseUrl).onSuccess { latest ->
                    val nw = latest.toNetPlateWeights(cfg.bowlTareS1, cfg.bowlTareS2, cfg.bowlTareS3)
                    // The fetch is asynchronous, so the state is re-checked inside the update,
                    // after the result arrives.
                    _uiState.update { state ->
                        if (state.isLivePreviewOn && !state.isAnalyzing) {
                            state.copy(
                                pendingWeights = nw,
                                esp32Connected = true,
                                lastRawSensorWeights = latest.toPlateWeights()
                            )
                        } else {
                            state // 辨識中或預覽已關閉時不覆蓋
                        }
                    }
                }
            }
        }

        previewJob = viewModelScope.launch {
            // Starts on the MJPEG stream; once it is cleared, the loop stays on single-frame
            // polling until preview is restarted.
            var useMjpegStream = true
            // Counts consecutive single-frame failures; any received frame resets it to 0.
            var failCount = 0

            // Ends either through job cancellation or when another call clears isLivePreviewOn.
            while (isActive && _uiState.value.isLivePreviewOn) {
                // 辨識進行中時暫停更新預覽畫面
                if (_uiState.value.isAnalyzing) {
                    delay(300)
                    continue
                }

                val cfg = _uiState.value.settings
                val baseUrl = cfg.esp32BaseUrl
                
                // Set from inside onFrame, so it is true only if the stream delivered at least one
                // frame before returning.
                var streamSuccess = false
                if (useMjpegStream) {
                    val mjRes = esp32Client.streamPreviewFrames(
                        baseUrl = baseUrl,
                        onFrame = { bitmap ->
                            streamSuccess = true
                            failCount = 0
                            _uiState.update { it.copy(
                                livePreviewFrame = bitmap,
                                esp32Connected = true
                            )}
                        }
                    )

                    // The stream call can block for a long time, so the loop checks for stop or
                    // cancel before it does anything else.
                    if (!isActive || !_uiState.value.isLivePreviewOn) break
                    
                    // A stream that returns without a failure and without frames keeps MJPEG on
                    // but also runs one poll below in this pass.
                    if (streamSuccess) {
                        delay(150)
                        continue
                    } else if (mjRes.isFailure) {
                        useMjpegStream = false // 自動降級回退至單圖查詢
                    }
                }

                // 單圖輪詢迴退降級 (Fallback polling path)
                val frameResult = esp32Client.fetchPreviewFrame(baseUrl)
                frameResult.onSuccess { bitmap ->
                    failCount = 0
                    _uiState.update { it.copy(
                        livePreviewFrame = bitmap,
                        esp32Connected = true
                    )}
                }.onFailure { ex ->
                    failCount++
                    // 連續失敗 4 次時才顯示錯誤訊息
                    if (failCount == 4) {
                        // The message is set only when the count equals 4, not on every later
                        // failure; for example, failures 5 and 6 leave it as it is.
                        _uiState.update { it.copy(
                            errorBanner = "無法取得 ESP32-CAM 即時預覽（" + ex.message +
                                "），請確認已燒錄最新版韌體並連上 ESP32-CAM-Photo。"
                        )}
                    }
                    // After a failure the pause is 250 plus 50, so 300 ms in total before the next
                    // try.
                    delay(250)
                }
                
                delay(50)
            }
        }
    }

    /**
     * 停止即時預覽
     */
    fun stopLivePreview() {
        previewJob?.cancel()
        previewJob = null
        
        // 保留停留畫面的最後一幀
        val lastFrame = _uiState.value.livePreviewFrame
        _uiState.update { 
            it.copy(
                isLivePreviewOn = false,
                pendingPhoto = if (it.pendingPhoto == null) lastFrame else it.pendingPhoto
            )
        }
    }

    /**
     * 定格目前預覽畫面為圖片 (Snapshot)
     */
    fun captureCurrentPreviewSnapshot() {
        val frame = _uiState.value.livePreviewFrame
        if (frame != null) {
            // Stopping first ends the loop, so no later frame can replace the snapshot; the update
            // below then overwrites pendingPhoto and adds the message.
            stopLivePreview()
            _uiState.update { 
                it.copy(
                    pendingPhoto = frame,
                    statusBanner = "已定格目前預覽畫面，可按「開始本地 AI 逐格裁切辨識」。"
                )
            }
        } else {
            // With no frame to freeze, the call goes to triggerEsp32CaptureNow instead.
            triggerEsp32CaptureNow()
        }
    }

    fun triggerEsp32CaptureNow() {
        // Ignores the request when a remote capture is already running or an analysis is already
        // under way.
        if (isRemoteCaptureInFlight || _uiState.value.isAnalyzing) return
        stopLivePreview()
        val rawBase = _uiState.value.settings.esp32BaseUrl
        viewModelScope.launch {
            isRemoteCaptureInFlight = true
            try {
                _uiState.update {
                    it.copy(
                        statusBanner = msg("正在通知 ESP32-CAM 拍照...", "Requesting ESP32-CAM photo..."),
                        errorBanner = null,
                    )
                }
                // If the trigger fails, an error is shown and the coroutine returns before any
                // weights or photo are fetched.
                val triggerResult = esp32Client.triggerRemoteCapture(rawBase)
                triggerResult.exceptionOrNull()?.let { ex ->
                    _uiState.update {
                        it.copy(
                            errorBanner = msg(
                                "無法通知 ESP32-CAM（${ex.message}），請檢查 Wi-Fi 是否已連上 ESP32-CAM-Photo。",
                                "Cannot reach ESP32-CAM (${ex.message}). Check Wi-Fi: ESP32-CAM-Photo.",
                            ),
                        )
                    }
                    return@launch
                }

                // A failed `fetchLatest` is passed over without a message, and the photo is still
                // pulled below.
                esp32Client.fetchLatest(rawBase).onSuccess { latest ->
                    val cfg = _uiState.value.settings
                    // Net weights are only taken when the sensors report a real load
                    val hasWeight = (latest.s1 + latest.s2 + latest.s3) >= 3.0
                    val netWeights = latest.toNetPlateWeights(
                        cfg.bowlTareS1,
                        cfg.bowlTareS2,
                        cfg.bowlTareS3,
                    )
                    _uiState.update {
                        it.copy(
                            pendingWeights = if (hasWeight) netWeights else it.pendingWeights,
                            esp32Connected = true,
                            lastEsp32EventId = latest.eventId,
                            lastRawSensorWeights = latest.toPlateWeights(),
                        )
                    }
                }

                pullEsp32PhotoAndAnalyze(rawBase)
            } finally {
                // Runs on the early return and on exceptions too, so a failed attempt does not
                // block later captures.
                isRemoteCaptureInFlight = false
            }
        }
    }

    private suspend fun pullEsp32PhotoAndAnalyze(rawBase: String) {
        stopLivePreview()
        // Analysis starts only after the photo has downloaded; on failure only an error message is
        // set.
        esp32Client.fetchPhoto(rawBase).onSuccess { bmp ->
            _uiState.update {
                it.copy(
                    currentTab = AppTab.CAPTURE,
                    isLivePreviewOn = false,
                    pendingPhoto = bmp,
                    statusBanner = "已自動接收 ESP32-CAM 照片與三格重量，開始辨識...",
                )
            }
            analyzeCurrentPlate()
        }.onFailure { ex ->
            _uiState.update {
                it.copy(errorBanner = "下載 ESP32 照片失敗：${ex.message}")
            }
        }
    }

    fun updateProfile(profile: HealthProfile) {
        // Does nothing, not even save, when no user is signed in.
        val user = _uiState.value.currentUser ?: return
        store.saveProfile(user.id, profile)
        // The account's display name is changed only when the new name is not blank and differs
        // from the current one.
        val newName = profile.name.takeUnless { it.isBlank() || it == user.name }
        val updatedAuth = if (newName != null) store.updateAccountDisplayName(user.id, newName) else null
        // Keeps the existing user when there was no rename or the account is not in the returned
        // list.
        val updatedUser = updatedAuth?.accounts?.find { it.id == user.id } ?: user
        _uiState.update {
            it.copy(
                currentUser = updatedUser,
                profile = profile,
                availableAccounts = updatedAuth?.accounts ?: it.availableAccounts,
                statusBanner = "已更新健康檔案。",
            )
        }
    }

    fun addRestriction(kind: String, name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        val updated = _uiState.value.profile.copy(
            restrictions = _uiState.value.profile.restrictions + DietaryRestriction(kind, clean),
        )
        updateProfile(updated)
    }

    fun removeRestriction(index: Int) {
        val list = _uiState.value.profile.restrictions.toMutableList()
        // An index outside the list still saves the profile, unchanged.
        if (index in list.indices) list.removeAt(index)
        updateProfile(_uiState.value.profile.copy(restrictions = list))
    }

    fun updateRoiAndCamera(roiConfig: PlateRoiConfig, cameraView: CameraViewConfig) {
        // Zoom and pan are reset to their defaults here; only the other camera fields, such as
        // rotation, are kept from the input.
        val clean = cameraView.copy(zoom = 1.0f, panX = 0.0f, panY = 0.0f).normalized()
        updateSettings(
            _uiState.value.settings.copy(
                roiConfig = roiConfig,
                cameraView = clean,
            ),
        )
        _uiState.update { it.copy(statusBanner = msg("已儲存畫面旋轉與 S1／S2／S3 框位設定！", "Saved camera rotation and S1–S3 zone settings!")) }
    }

    fun updateCameraZoom(zoom: Float) {
        val current = _uiState.value.settings.cameraView
        updateSettings(
            _uiState.value.settings.copy(
                cameraView = current.copy(zoom = zoom).normalized(),
            ),
        )
    }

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
            bowlTareCustomized = true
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
                fromSensor = true,
                eventId = rawSensor.eventId
            )
        } else {
            // With no reading, or one under 1 g, the previous pending weights stay unchanged.
            _uiState.value.pendingWeights
        }

        // Every tare at or below 0.05 g counts as cleared, but `bowlTareCustomized` is still set to
        // true above.
        val clearedTare = clamped1 <= 0.05 && clamped2 <= 0.05 && clamped3 <= 0.05
        _uiState.update {
            it.copy(
                settings = newSettings,
                pendingWeights = newNetWeights,
                statusBanner = if (clearedTare) {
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
