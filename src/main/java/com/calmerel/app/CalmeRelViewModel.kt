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
import androidx.lifecycle.AndroidViewModel
import com.calmerel.app.ai.ModelDownloader
import com.calmerel.app.ai.OnDeviceFoodAnalyzer
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.LocalStore
import com.calmerel.app.data.UserAccount
import com.calmerel.app.hardware.Esp32PlateClient
import com.calmerel.app.util.CantoneseSpeaker
import java.io.File
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * View model that drives the CalmeRel screens.
 */
class CalmeRelViewModel @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class
) constructor(application: Application) : AndroidViewModel(application) {
    /**
     * Each collaborator is created once per view model and lives as long as it does.
     */
    private val store = LocalStore(application)
    private val analyzer = OnDeviceFoodAnalyzer(application)
    private val modelDownloader = ModelDownloader()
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
    @Volatile
    private var isRemoteCaptureInFlight = false
    @Volatile
    private var hasSyncedInitialTareCount = false

    init {
        val auth = store.loadAuthState()
        val settings = store.loadSettings()
        // If currentUserId matches no account, currentUser is null, so the profile falls back to a
        // default HealthProfile, meals are empty and needsOnboarding is false.
        val currentUser = auth.accounts.firstOrNull { it.id == auth.currentUserId }
        val profile = currentUser?.let { store.loadProfile(it.id, it.name) } ?: HealthProfile()
        val meals = currentUser?.let { store.loadMeals(it.id) }.orEmpty()
        // This must happen before the model lookup below, because updateSettings and
        // loadLocalModel read _uiState.value.
        _uiState = MutableStateFlow(
            CalmeRelUiState(
                currentUser = currentUser,
                accounts = auth.accounts,
                accountMealCounts = buildAccountMealCounts(auth.accounts),
                needsOnboarding = currentUser != null && !currentUser.onboardingCompleted,
                healthProfile = profile,
                settings = settings,
                meals = meals,
                hasAllFilesAccess = store.hasAllFilesAccess(),
                selectedMealType = guessMealTypeByTime(),
                debugText = if (settings.isEnglish) "Waiting for ESP32-CAM..." else "等待連線 ESP32-CAM..."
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
        val updatedSettings = _uiState.value.settings.copy(languageCode = normalized)
        // Settings are saved before the state changes, so a reload after this point keeps the new
        // language.
        store.saveSettings(updatedSettings)
        speaker.setLanguage(normalized == "en")
        // The status and debug texts are rebuilt in the new language from the current flags.
        // Status checks model loaded first, then loading, then not ready.
        _uiState.update { state ->
            state.copy(
                settings = updatedSettings,
                statusText = if (state.isModelLoaded) {
                    if (normalized == "en") "Ready" else "已就緒"
                } else if (state.isLoadingModel) {
                    if (normalized == "en") "Loading..." else "準備中..."
                } else {
                    if (normalized == "en") "Not Ready" else "未就緒"
                },
                debugText = if (state.esp32Connected) {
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
                lastMessage = if (normalized == "en") {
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
                        accounts = auth.accounts,
                        accountMealCounts = buildAccountMealCounts(auth.accounts),
                        needsOnboarding = !account.onboardingCompleted,
                        errorMessage = null,
                        activeTab = AppTab.HOME,
                        activeOverlay = ActiveOverlay.NONE,
                        healthProfile = profile,
                        meals = meals,
                        isAnalyzing = false,
                        analysisResult = null,
                        detectedFoods = emptyList(),
                        nutritionConsultationText = null,
                        nutritionConsultationError = null,
                        isNutritionConsulting = false,
                        lastMessage = if (account.onboardingCompleted) {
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
                    it.copy(errorMessage = error.message ?: "登入失敗")
                }
            }
    }

    fun register(username: String, displayName: String, password: String, confirmPassword: String) {
        // The mismatch check runs before registerAccount, so a mismatch creates no account.
        if (password != confirmPassword) {
            _uiState.update {
                it.copy(errorMessage = "兩次輸入的密碼不一致，請重新確認。")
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
                        accounts = auth.accounts,
                        accountMealCounts = buildAccountMealCounts(auth.accounts),
                        needsOnboarding = true,
                        errorMessage = null,
                        activeTab = AppTab.HOME,
                        activeOverlay = ActiveOverlay.NONE,
                        healthProfile = profile,
                        meals = emptyList(),
                        isAnalyzing = false,
                        analysisResult = null,
                        detectedFoods = emptyList(),
                        nutritionConsultationText = null,
                        nutritionConsultationError = null,
                        isNutritionConsulting = false,
                        lastMessage = "註冊成功！請跟隨以下 3 步快速填寫健康資料。"
                    )
                }
            }
            .onFailure { error ->
                _uiState.update {
                    it.copy(errorMessage = error.message ?: "註冊失敗")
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
                accounts = authState.accounts,
                needsOnboarding = false,
                errorMessage = null,
                activeTab = AppTab.HOME,
                activeOverlay = ActiveOverlay.NONE,
                healthProfile = cleanProfile,
                settings = updatedSettings,
                lastMessage = "已完成個人健康檔案設定，${cleanProfile.name}可以開始使用 CalmeRel！"
            )
        }
    }

}
