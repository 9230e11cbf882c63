/*
 * Holds one immutable snapshot of what the app screens show: the signed-in account and its
 * navigation, the health profile, settings and meal history, and the data for a photo-logged meal
 * before it is saved. It also covers model loading and download progress, streamed AI output, the
 * ESP32 camera and scale link with calibration, live preview, selections and banners. As a data
 * class it has copy(), so a new snapshot can change a few fields and keep the rest.
 */
package com.calmerel.app

import android.graphics.Bitmap
import com.calmerel.app.data.AppSettings
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.data.UserAccount

/**
 * The defaults describe a fresh start: no user, the home tab, no overlay, lunch preselected, no
 * model loaded, and all three sensor calibration factors equal at 420.0. A null in a nullable
 * field such as pendingPhoto, selectedMealId or errorBanner means nothing is pending, selected or
 * shown.
 */
data class CalmeRelUiState(
    val currentUser: UserAccount? = null,
    val availableAccounts: List<UserAccount> = emptyList(),
    val accountMealCounts: Map<String, Int> = emptyMap(),
    val showOnboarding: Boolean = false,
    val currentTab: AppTab = AppTab.HOME,
    val overlay: ActiveOverlay = ActiveOverlay.NONE,

    val profile: HealthProfile = HealthProfile(),
    val settings: AppSettings = AppSettings(),
    val meals: List<MealRecord> = emptyList(),

    // 餐別選擇暫存
    val selectedMealType: MealType = MealType.LUNCH,
    val showMealTypePicker: Boolean = false,

    // 拍照記餐暫存
    val pendingPhoto: Bitmap? = null,
    val pendingWeights: PlateWeights = PlateWeights(),
    val pendingItems: List<MealItemRecord> = emptyList(),
    val pendingAiSummary: String = "",
    val pendingRecognizerName: String = "",

    // 模型狀態
    val isModelLoaded: Boolean = false,
    val isLoadingModel: Boolean = false,
    val hasAllFilesAccess: Boolean = false,
    val modelStatusText: String = "未就緒",
    val modelDetailText: String = "尚未匯入模型檔",
    val isDownloadingModel: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadStatusText: String = "",

    // AI 串流進度
    val isAnalyzing: Boolean = false,
    val aiStreamPreview: String = "",

    // ESP32
    val esp32Connected: Boolean = false,
    val lastEsp32EventId: Long = 0L,
    val lastEsp32TareCount: Long = 0L,
    val lastRawSensorWeights: PlateWeights? = null,
    val calFactorS1: Double = 420.0,
    val calFactorS2: Double = 420.0,
    val calFactorS3: Double = 420.0,
    val isCalibratingScale: Boolean = false,
    val calibrationFeedback: String = "",
    val calibrationFeedbackIsError: Boolean = false,
    val esp32StatusText: String = "等待連線 ESP32-CAM...",

    // 即時預覽
    val isLivePreviewOn: Boolean = false,
    val livePreviewFrame: Bitmap? = null,

    // 選中的餐點
    val selectedMealId: String? = null,
    // 剩食標記目標
    val leftoverMealId: String? = null,
    val leftoverReturnToReport: Boolean = false,
    val mealPlanVariant: Int = 0,

    // 訊息
    val statusBanner: String? = null,
    val errorBanner: String? = null
)
