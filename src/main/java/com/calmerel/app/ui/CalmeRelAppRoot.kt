/*
 * The app's root screen. It collects the view model's state and shows what it says: the log-in and
 * register form while nobody is signed in, the 3-step health-profile wizard while onboarding, and
 * otherwise the four tabs (home, capture, history, settings) or the overlay that is open (review,
 * report, meal plan, leftover). Every control calls one view-model method; camera, gallery, model
 * file and all-files access go to the callbacks that MainActivity passes in.
 */
@file:OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)

package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.DinnerDining
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LunchDining
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calmerel.app.ActiveOverlay
import com.calmerel.app.AppTab
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.ai.ModelPresets
import com.calmerel.app.data.DietaryRestriction
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.FoodItem
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.MealType
import com.calmerel.app.data.PlateRoiConfig
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.data.PlateZone
import com.calmerel.app.nutrition.NutritionEngine
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * MainActivity's entry point. The bowl-tare dialog lives here because both the capture tab and the
 * developer options open it.
 */
@Composable
fun CalmeRelAppRoot(
    viewModel: CalmeRelViewModel,
    onCaptureClick: () -> Unit,
    onDailyPickClick: () -> Unit,
    onLoadModelClick: () -> Unit,
    onGrantAllFilesClick: () -> Unit,
) {
    // The holder itself, not only its value, is passed to HomeTab, which builds a status panel
    // once inside remember. A plain snapshot handed to that panel would stay frozen at the first
    // state it saw.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    // Reading the value here subscribes the whole root to every state change, so each emission
    // from the view model recomposes the screen below.
    val state = stateHolder.value
    // The language comes from saved settings and is provided to the whole tree below, so every
    // child that reads LocalIsEnglish switches together when the setting changes.
    val isEn = state.settings.isEnglish
    // The flag lives in the root so both the capture tab's button and the developer options can
    // set it, and the dialog is drawn over whichever screen is showing.
    val showBowlTare = remember { mutableStateOf(false) }
    // The saved font scale is handed to the theme, so a change in settings rescales text across
    // every screen at once.
    CalmeRelTheme(state.settings.fontScale) {
        CompositionLocalProvider(LocalIsEnglish provides isEn) {
            Surface(Modifier.fillMaxSize(), color = SurfaceCream) {
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("CalmeRel", Modifier.weight(1f), color = BrandGreen, style = MaterialTheme.typography.titleLarge)
                        // The button is labelled with the other language's name and switches to
                        // it, so an English screen shows "中文" and sets "zh".
                        TextButton({ viewModel.setLanguage(if (isEn) "zh" else "en") }) { Text(if (isEn) "中文" else "English") }
                    }
                    // Errors take the banner before status messages; one button clears both.
                    (state.errorBanner ?: state.statusBanner)?.let { banner ->
                        Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp), RoundedCornerShape(12.dp),
                            color = if (state.errorBanner != null) LightRedBg else LightGreenBg) {
                            // When both banners are set, the colours and text follow the error,
                            // and the status message stays hidden until the error is cleared.
                            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(banner, Modifier.weight(1f), color = if (state.errorBanner != null) LightRedColor else BrandGreen)
                                // One dismiss clears both banners, so a status message waiting
                                // behind an error does not appear afterwards.
                                TextButton({ viewModel.dismissBanners() }) { Text(t("關閉訊息", "Dismiss")) }
                            }
                        }
                    }
                    // Weight 1 gives the content all height left between the header rows and the
                    // navigation bar, so the bar stays pinned to the bottom.
                    Box(Modifier.weight(1f)) {
                        // The branches are checked in order: no user, then onboarding, then any
                        // overlay, then the current tab. A signed-in user with the report overlay
                        // open on the history tab therefore sees the report, not the tab.
                        when {
                            state.currentUser == null -> LoginScreen(viewModel, state)
                            // The wizard runs in first-use mode here; its finish hands the
                            // profile, font scale and auto-speak choice to completeOnboarding, and
                            // its skip calls skipOnboarding.
                            state.showOnboarding -> ProfileWizard(viewModel, state, false,
                                { p, f, a -> viewModel.completeOnboarding(p, f, a) }) { viewModel.skipOnboarding() }
                            // Overlays replace the tab content entirely and, through the check
                            // below, also hide the navigation bar until closed.
                            state.overlay == ActiveOverlay.REVIEW -> ReviewOverlay(viewModel, state)
                            state.overlay == ActiveOverlay.REPORT -> ReportOverlay(viewModel, state)
                            state.overlay == ActiveOverlay.MEAL_PLAN -> MealPlanOverlay(viewModel, state)
                            state.overlay == ActiveOverlay.LEFTOVER -> LeftoverOverlay(viewModel, state)
                            // Only the home tab receives the state holder, because it remembers a
                            // status panel that must keep reading fresh values.
                            state.currentTab == AppTab.HOME -> HomeTab(viewModel, stateHolder, onGrantAllFilesClick, onLoadModelClick)
                            // The bowl-tare flag is passed down so the capture tab can open the
                            // dialog that the root draws.
                            state.currentTab == AppTab.CAPTURE -> CaptureTab(viewModel, state, onCaptureClick, onDailyPickClick, showBowlTare)
                            state.currentTab == AppTab.HISTORY -> HistoryTab(viewModel, state)
                            else -> SettingsTab(viewModel, state, onGrantAllFilesClick, onLoadModelClick, showBowlTare)
                        }
                    }
                    // This condition mirrors the branches above that fall through to the tabs, so
                    // the bar appears exactly when a tab is on screen.
                    if (state.currentUser != null && !state.showOnboarding && state.overlay == ActiveOverlay.NONE) {
                        NavigationBar {
                            // Bar items follow the declaration order of AppTab; the icon choice
                            // below is an exhaustive when, so a new tab will not compile until it
                            // gets an icon.
                            AppTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = state.currentTab == tab,
                                    onClick = { viewModel.selectTab(tab) },
                                    icon = {
                                        Icon(when (tab) {
                                            // Each tab's icon is fixed here, while its label comes
                                            // from the tab's own Chinese and English names.
                                            AppTab.HOME -> Icons.Filled.Home
                                            AppTab.CAPTURE -> Icons.Filled.CameraAlt
                                            AppTab.HISTORY -> Icons.Filled.History
                                            AppTab.SETTINGS -> Icons.Filled.Settings
                                        }, null)
                                    },
                                    label = { Text(t(tab.labelZh, tab.labelEn)) },
                                )
                            }
                        }
                    }
                }
            }
            // The dialog sits inside the language provider, so its labels follow the setting;
            // closing it only resets the shared flag.
            if (showBowlTare.value) BowlTareDialog(viewModel, state) { showBowlTare.value = false }
        }
    }
}

/** A scrolling, padded column, the body of every screen. */
@Composable
private fun Page(content: @Composable () -> Unit) {
    // Scrolling is applied before padding, so the 16 dp inset scrolls along with the content;
    // children are separated by 10 dp.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(10.dp)) { content() }
}

/**
 * Binds a single-line text box two ways to the given MutableState, so callers read the typed text
 * straight from the state they own.
 */
@Composable
private fun Field(value: MutableState<String>, label: String, password: Boolean = false) {
    // Password fields mask the text on screen only; the state still holds the plain characters
    // typed.
    OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None)
}

/**
 * Locale.US keeps the digits ASCII, and the zero-padded yyyy-MM-dd form makes string comparison
 * match date order, which the history calendar relies on for its future-day check.
 */
private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

// 登入／註冊 ---------------------------------------------------------------------------------------

@Composable
private fun LoginScreen(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // Form fields survive recomposition but are dropped once the login screen leaves composition,
    // for example after a successful sign-in.
    val username = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    Page {
        Text(t("登入或註冊帳戶", "Log in or create an account"), style = MaterialTheme.typography.titleLarge)
        Field(username, t("帳號", "Username"))
        Field(password, t("密碼", "Password"), true)
        // Login sends only the username and password boxes; the display name and confirmation
        // boxes are ignored by this button.
        Button({ viewModel.login(username.value, password.value) }, Modifier.fillMaxWidth()) { Text(t("登入", "Log in")) }
        Text(t("新用戶：再填顯示名稱與確認密碼", "New user: also fill display name and confirmation"), color = InkMuted)
        Field(displayName, t("顯示名稱", "Display name"))
        Field(confirm, t("確認密碼", "Confirm password"), true)
        // The same username and password boxes serve both buttons, so registering reuses what was
        // typed for login plus the two extra fields.
        OutlinedButton({ viewModel.register(username.value, displayName.value, password.value, confirm.value) }, Modifier.fillMaxWidth()) {
            Text(t("註冊", "Register"))
        }
        Text(t("本機帳戶（點選帶入帳號）", "Accounts on this device (tap to fill)"), style = MaterialTheme.typography.titleMedium)
        // Each local account is listed with its meal count; a missing entry in accountMealCounts
        // shows as 0 meals.
        state.availableAccounts.forEach { acc ->
            Surface(Modifier.fillMaxWidth().clickable { username.value = acc.loginIdentifier }, RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, CardBorder)) {
                // The meal count is looked up by account id in both language branches, defaulting
                // to 0 in each.
                Text("${acc.name} (${acc.loginIdentifier}) · " + t("${state.accountMealCounts[acc.id] ?: 0} 餐", "${state.accountMealCounts[acc.id] ?: 0} meals"),
                    Modifier.padding(12.dp))
            }
        }
        // Restoring demo accounts is a view-model call; the list above updates from the state that
        // follows.
        TextButton({ viewModel.restoreDemoAccounts() }) { Text(t("還原示範帳戶", "Restore demo accounts")) }
    }
}

// 健康資料引導（首次設定與編輯共用） ------------------------------------------------------------------

/**
 * Edits a draft of the profile in three steps and hands it, with the font scale and auto-speak
 * choice, to onDone; onSkip leaves without saving.
 */
@Composable
private fun ProfileWizard(
    viewModel: CalmeRelViewModel,
    state: CalmeRelUiState,
    isEditDialog: Boolean,
    onDone: (HealthProfile, Float, Boolean) -> Unit,
    onSkip: () -> Unit,
) {
    // The profile read at first composition seeds every draft below; because the remembers have no
    // keys, later profile changes do not reset a draft while the wizard stays on screen.
    val p = state.profile
    // Step runs from 1 to 3; the buttons below are the only places that change it.
    val step = remember { mutableStateOf(1) }
    val name = remember { mutableStateOf(p.name) }
    // Age, height and weight are edited as text and parsed only on finish, where unparsable text
    // falls back to the old value.
    val age = remember { mutableStateOf(p.age.toString()) }
    val sex = remember { mutableStateOf(p.sex) }
    val height = remember { mutableStateOf(p.heightCm.toString()) }
    val weight = remember { mutableStateOf(p.weightKg.toString()) }
    val conditions = remember { mutableStateOf(p.conditions) }
    val chewing = remember { mutableStateOf(p.chewingIssue) }
    val swallowing = remember { mutableStateOf(p.swallowingIssue) }
    val restrictions = remember { mutableStateOf(p.restrictions) }
    // Display and voice choices are drafted locally too and returned to onDone, so cancelling
    // leaves the saved settings untouched.
    val fontScale = remember { mutableStateOf(state.settings.fontScale) }
    val autoSpeak = remember { mutableStateOf(state.settings.autoSpeakReport) }
    // The language is read once per composition and used for the condition labels, which are built
    // outside t().
    val isEn = LocalIsEnglish.current
    Page {
        Text(t("健康資料 第 ${step.value} / 3 步", "Health profile, step ${step.value} of 3"), style = MaterialTheme.typography.titleLarge)
        // Step 1 holds personal data and display choices, step 2 conditions and chewing or
        // swallowing flags, and any other value shows the restrictions editor.
        when (step.value) {
            1 -> {
                Field(name, t("姓名", "Name"))
                Field(age, t("年齡", "Age"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sex is stored as the strings "female" or "male"; the chips only ever write
                    // one of these two.
                    FilterChip(sex.value == "female", { sex.value = "female" }, { Text(t("女", "Female")) })
                    FilterChip(sex.value == "male", { sex.value = "male" }, { Text(t("男", "Male")) })
                }
                Field(height, t("身高（厘米）", "Height (cm)"))
                Field(weight, t("體重（公斤）", "Weight (kg)"))
                DisplayVoicePreferences(viewModel, state, fontScale, autoSpeak)
            }
            2 -> {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ConditionsFilterChip(conditions)
                    // Every condition code in the catalog gets a chip; a tap removes the code when
                    // present and adds it otherwise, so a code is never added twice.
                    DishCatalog.conditionLabels.keys.forEach { code ->
                        FilterChip(code in conditions.value, {
                            conditions.value = if (code in conditions.value) conditions.value - code else conditions.value + code
                        }, { Text(DishCatalog.conditionLabel(code, isEn)) })
                    }
                }
                // The whole card is the toggle, so a tap anywhere on it flips the chewing flag.
                Surface(Modifier.fillMaxWidth().clickable { chewing.value = !chewing.value }, RoundedCornerShape(14.dp), border = BorderStroke(1.dp, CardBorder)) {
                    HealthProfileOptionContent(chewing.value, t("咀嚼困難", "Chewing difficulty"), t("建議軟身、切碎的食物", "Soft, minced food is advised"))
                }
                // Same pattern for swallowing: the card flips its own draft flag and nothing is
                // saved until finish.
                Surface(Modifier.fillMaxWidth().clickable { swallowing.value = !swallowing.value }, RoundedCornerShape(14.dp), border = BorderStroke(1.dp, CardBorder)) {
                    HealthProfileOptionContent(swallowing.value, t("吞嚥困難", "Swallowing difficulty"), t("避免乾硬及易嗆食物", "Avoid dry, hard or choking-risk food"))
                }
            }
            else -> RestrictionsEditor(restrictions.value, { kind, item ->
                if (item.isNotBlank()) restrictions.value = restrictions.value + DietaryRestriction(kind, item.trim())
            }) { i -> restrictions.value = restrictions.value.filterIndexed { j, _ -> j != i } }
        }
        // Back and Next share one row; Back appears only after the first step.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Decrementing is safe because the button is absent on step 1, so step never falls
            // below 1.
            if (step.value > 1) OutlinedButton({ step.value-- }) { Text(t("上一步", "Back")) }
            Button({
                // On steps 1 and 2 the button only advances; on step 3 it builds a copy of the
                // starting profile from the drafts. Typing "7a" for age makes toIntOrNull return
                // null, so the old age is kept.
                if (step.value < 3) step.value++ else onDone(p.copy(
                    name = name.value, age = age.value.toIntOrNull() ?: p.age, sex = sex.value,
                    heightCm = height.value.toDoubleOrNull() ?: p.heightCm, weightKg = weight.value.toDoubleOrNull() ?: p.weightKg,
                    chewingIssue = chewing.value, swallowingIssue = swallowing.value,
                    conditions = conditions.value, restrictions = restrictions.value,
                ), fontScale.value, autoSpeak.value)
            }) { WizardButtonContent(isEditDialog, step) }
        }
        // In first-use mode this skips onboarding; as an edit dialog it just closes without saving
        // anything.
        TextButton(onSkip) { Text(if (isEditDialog) t("取消", "Cancel") else t("略過引導", "Skip")) }
    }
}

/**
 * Shared by the wizard, which edits a draft list, and by settings, which sends additions and
 * removals straight to the view model.
 */
@Composable
private fun RestrictionsEditor(list: List<DietaryRestriction>, onAdd: (String, String) -> Unit, onRemove: (Int) -> Unit) {
    // Kind is stored as "allergy" or "avoidance"; any kind other than "allergy" is listed as an
    // avoidance.
    val kind = remember { mutableStateOf("allergy") }
    val item = remember { mutableStateOf("") }
    Text(t("過敏與忌口", "Allergies & avoidances"), style = MaterialTheme.typography.titleMedium)
    // Rows are removed by their index in the list as passed in, so the caller must apply removals
    // to that same list.
    list.forEachIndexed { i, r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text((if (r.kind == "allergy") t("過敏：", "Allergy: ") else t("忌口：", "Avoid: ")) + r.name, Modifier.weight(1f))
            TextButton({ onRemove(i) }) { Text(t("移除", "Remove")) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(kind.value == "allergy", { kind.value = "allergy" }, { Text(t("過敏", "Allergy")) })
        FilterChip(kind.value == "avoidance", { kind.value = "avoidance" }, { Text(t("忌口", "Avoid")) })
    }
    Field(item, t("食物名稱", "Food name"))
    // The text box clears after every press, whether or not the caller keeps the entry; the wizard
    // drops blank names and trims the rest.
    OutlinedButton({ onAdd(kind.value, item.value); item.value = "" }) { Text(t("新增忌口", "Add restriction")) }
}

// 首頁 ---------------------------------------------------------------------------------------------

@Composable
private fun HomeTab(
    viewModel: CalmeRelViewModel,
    stateHolder: State<CalmeRelUiState>,
    onGrantAllFilesClick: () -> Unit,
    onLoadModelClick: () -> Unit,
) {
    // A snapshot of the holder is taken for this composition, while the remembered status panel
    // keeps the holder itself.
    val state = stateHolder.value
    val isEn = LocalIsEnglish.current
    // The demo server URL draft is seeded once from settings and handed to the status panel.
    val demoUrl = remember { mutableStateOf(state.settings.demoServerUrl) }
    val showStatus = remember { mutableStateOf(false) }
    // The panel is built once per home tab composition; everything it needs later is passed as
    // state holders or callbacks, so it sees current values without being rebuilt.
    val statusPanel = remember { SystemStatusPanel(stateHolder, viewModel, demoUrl, onGrantAllFilesClick, onLoadModelClick, showStatus) }
    // Today's meals are those whose dateStr equals today's yyyy-MM-dd string, recomputed on every
    // composition.
    val todayMeals = state.meals.filter { it.dateStr == today() }
    Page {
        Text(t("你好，${state.currentUser?.name}", "Hello, ${state.currentUser?.name}"), style = MaterialTheme.typography.titleLarge)
        OutlinedButton({ showStatus.value = true }, Modifier.fillMaxWidth()) {
            Text(t("系統狀態：", "System status: ") + state.modelStatusText + " · " + state.modelDetailText)
        }
        // The kcal total sums every item of every meal logged today through
        // NutritionEngine.sumTotals, then rounds to a whole number.
        Text(t("今日已記錄 ${todayMeals.size} 餐 · ${NutritionEngine.sumTotals(todayMeals.flatMap { it.items }).kcal.roundToInt()} kcal",
            "Today: ${todayMeals.size} meals · ${NutritionEngine.sumTotals(todayMeals.flatMap { it.items }).kcal.roundToInt()} kcal"),
            style = MaterialTheme.typography.titleMedium)
        // Each line lists time, meal type and item names, joined with ", " in English and "、" in
        // Chinese.
        todayMeals.forEach { meal ->
            Text("${meal.timeStr} ${MealType.fromKey(meal.mealTypeKey).displayLabel(isEn)}：" +
                meal.items.joinToString(if (isEn) ", " else "、", transform = FoodDisplayName(isEn)), color = InkMuted)
        }
        // Logging a meal goes through the view model rather than selectTab, which leaves it free
        // to do more than switch the tab.
        Button({ viewModel.openCaptureTab() }, Modifier.fillMaxWidth()) { Text(t("拍照記錄一餐", "Log a meal")) }
        OutlinedButton({ viewModel.openMealPlan() }, Modifier.fillMaxWidth()) { Text(t("今日適配餐單", "Today's meal plan")) }
    }
    // The status dialog wraps the remembered panel, so opening and closing it does not rebuild the
    // panel.
    if (showStatus.value) {
        AlertDialog({ showStatus.value = false }, { TextButton({ showStatus.value = false }) { Text(t("關閉", "Close")) } },
            title = { Text(t("系統狀態", "System status")) }, text = { statusPanel() })
    }
}

// 拍照辨識 -----------------------------------------------------------------------------------------

@Composable
private fun CaptureTab(
    viewModel: CalmeRelViewModel,
    state: CalmeRelUiState,
    onCaptureClick: () -> Unit,
    onDailyPickClick: () -> Unit,
    showBowlTare: MutableState<Boolean>,
) {
    // The language is read once here and used by the meal labels and badges, which are built
    // outside t().
    val isEn = LocalIsEnglish.current
    // While the picker is requested it replaces the whole capture tab, and the early return below
    // stops the rest from composing.
    if (state.showMealTypePicker) {
        Page {
            Text(t("這是哪一餐？", "Which meal is this?"), style = MaterialTheme.typography.titleLarge)
            // Chunks of two lay the four meal types out as a two-by-two grid.
            MealType.entries.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { mt ->
                        Surface(Modifier.weight(1f).clickable { viewModel.confirmMealTypeSelection(mt) }, RoundedCornerShape(16.dp),
                            border = BorderStroke(1.dp, CardBorder)) {
                            // The badge is highlighted when its type matches the one already
                            // selected, and a tap confirms that type through the view model.
                            MealTypeIconBadge(mt, isEn, mt == state.selectedMealType, BrandGreenLight, BrandGreen, when (mt) {
                                MealType.BREAKFAST -> Icons.Filled.FreeBreakfast
                                MealType.LUNCH -> Icons.Filled.LunchDining
                                MealType.DINNER -> Icons.Filled.DinnerDining
                                MealType.SNACK -> Icons.Filled.Cookie
                            })
                        }
                    }
                }
            }
            TextButton({ viewModel.dismissMealTypePicker() }) { Text(t("稍後再選", "Choose later")) }
        }
        // Returning here means the weights drafts below are not created until the picker is gone.
        return
    }
    // One text draft per plate zone, all blank at first; a blank draft means "use the current
    // reading" when weights are applied.
    val weights = remember { PlateZone.entries.associateWith { mutableStateOf("") } }
    Page {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MealType.entries.forEach { mt ->
                FilterChip(state.selectedMealType == mt, { viewModel.setMealType(mt) }, { Text(mt.displayLabel(isEn)) })
            }
        }
        // Tapping the picture turns the live preview on or off.
        val frame = if (state.isLivePreviewOn) state.livePreviewFrame ?: state.pendingPhoto else state.pendingPhoto
        // Rotation and zoom come from saved settings and only change how the frame is drawn, not
        // the frame itself.
        val view = state.settings.cameraView
        // BoxWithConstraints exposes the box's width and height so the zone rectangles can be
        // placed as fractions of them.
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(InkDark, RoundedCornerShape(16.dp))
            .clickable { viewModel.toggleLivePreview() }) {
            if (frame != null) {
                // Rotation and zoom are applied through graphicsLayer on the image alone; the zone
                // boxes are siblings, so they are neither rotated nor scaled.
                Image(frame.asImageBitmap(), null, Modifier.fillMaxSize().graphicsLayer {
                    rotationZ = view.rotationDeg.toFloat(); scaleX = view.zoom; scaleY = view.zoom
                }, contentScale = ContentScale.FillBounds)
            }
            // Zone rectangles use the saved ROI fractions: on a 400 by 300 dp box, left 0.5, top
            // 0, right 1.0 and bottom 0.5 give an offset of 200, 0 and a size of 200 by 150 dp.
            PlateZone.entries.forEach { zone ->
                val roi = state.settings.roiConfig.forZone(zone)
                Box(Modifier.offset(maxWidth * roi.left, maxHeight * roi.top)
                    .size(maxWidth * (roi.right - roi.left), maxHeight * (roi.bottom - roi.top))
                    .border(2.dp, zoneOverlayColor(zone), RoundedCornerShape(8.dp))) { PlateZoneLabel(zone, isEn) }
            }
            // The status badge sits bottom-left over the picture on a half-transparent black
            // strip.
            Box(Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.5f))) {
                // The feed counts as live only when preview is on and at least one frame has
                // arrived.
                LiveFeedStatusText(state.isLivePreviewOn && state.livePreviewFrame != null, state.esp32Connected)
            }
        }
        // Connection text for the plate device, shown under the picture.
        Text(state.esp32StatusText, color = InkMuted)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Phone camera and gallery are handled by the activity callbacks, not by the view
            // model.
            Button(onCaptureClick) { Text(t("手機相機", "Phone Camera")) }
            OutlinedButton(onDailyPickClick) { Text(t("相簿選圖", "Gallery")) }
            // One button swaps between start and stop depending on whether preview is on.
            if (state.isLivePreviewOn) OutlinedButton({ viewModel.stopLivePreview() }) { Text(t("停止預覽", "Stop Preview")) }
            else OutlinedButton({ viewModel.startLivePreview() }) { Text(t("即時預覽", "Live Preview")) }
            // Snapshot freezes the current preview frame, and plate capture triggers the device's
            // camera now; both go through the view model.
            OutlinedButton({ viewModel.captureCurrentPreviewSnapshot() }) { Text(t("定格畫面", "Snapshot")) }
            OutlinedButton({ viewModel.triggerEsp32CaptureNow() }) { Text(t("餐盤拍照", "Plate Capture")) }
        }
        // Each zone is shown with its sensor label and the pending weight to one decimal, joined
        // with " · ".
        Text(t("目前重量：", "Current weights: ") + PlateZone.entries.joinToString(" · ") {
            "${it.sensorLabel} ${"%.1f".format(state.pendingWeights.gramsFor(it))}g"
        })
        // Cells are laid out ZONE_3, ZONE_2, ZONE_1 from left to right, the same order used on the
        // leftover screen.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each cell edits its own zone's draft through the remembered map.
            listOf(PlateZone.ZONE_3, PlateZone.ZONE_2, PlateZone.ZONE_1).forEach { zone ->
                Box(Modifier.weight(1f)) { CaptureZoneCell(zone, isEn, weights.getValue(zone).value) { weights.getValue(zone).value = it } }
            }
        }
        // Applying sends all three zones together, so each needs a value even when only one was
        // typed.
        OutlinedButton({
            // A blank or non-numeric draft falls back to the current pending reading: ZONE_1 blank
            // at 80 g, ZONE_2 typed "120", ZONE_3 blank at 50 g yields 80, 120 and 50.
            fun g(z: PlateZone) = weights.getValue(z).value.toDoubleOrNull() ?: state.pendingWeights.gramsFor(z)
            // Arguments go in zone order 1, 2, 3, unlike the on-screen order of the cells.
            viewModel.setManualWeights(g(PlateZone.ZONE_1), g(PlateZone.ZONE_2), g(PlateZone.ZONE_3))
        }, Modifier.fillMaxWidth()) { Text(t("套用手動重量", "Apply Weights")) }
        // Opens the tare dialog that the root draws, through the shared flag.
        OutlinedButton({ showBowlTare.value = true }, Modifier.fillMaxWidth()) { BowlTareButtonContent(state) }
        // The button is disabled while analysis runs, which blocks a second analysis starting on
        // top of the first.
        Button({ viewModel.analyzeCurrentPlate() }, Modifier.fillMaxWidth(), enabled = !state.isAnalyzing) {
            Text(if (state.isAnalyzing) t("辨識中...", "Analyzing...") else t("開始本地 AI 辨識", "Analyze Plate"))
        }
        // Partial AI output is shown as it streams in, and hidden while blank.
        if (state.aiStreamPreview.isNotBlank()) Text(state.aiStreamPreview, color = InkMuted)
    }
}

/**
 * Edits the three empty-bowl weights, one per sensor, that the leftover screen subtracts from raw
 * readings.
 */
@Composable
private fun BowlTareDialog(viewModel: CalmeRelViewModel, state: CalmeRelUiState, onClose: () -> Unit) {
    // Settings are read at first composition; the drafts below are not reseeded while the dialog
    // stays open.
    val s = state.settings
    // The list always has three entries, so the remember calls inside map run in the same order
    // each time. Values are shown with no decimals, so a tare of 12.6 appears as "13" and is saved
    // as 13 unless retyped.
    val tares = listOf(s.bowlTareS1, s.bowlTareS2, s.bowlTareS3).map { remember { mutableStateOf("%.0f".format(it)) } }
    // Dismissing from outside closes without saving; only the two buttons write.
    AlertDialog(onClose, confirmButton = {
        TextButton({
            // Unparsable entries are saved as 0.0 rather than rejected.
            val v = tares.map { it.value.toDoubleOrNull() ?: 0.0 }
            // Values go to setBowlTare in S1, S2, S3 order before the dialog closes.
            viewModel.setBowlTare(v[0], v[1], v[2]); onClose()
        }) { Text(t("儲存去皮", "Save Tare")) }
    }, dismissButton = {
        TextButton({ viewModel.setBowlTare(0.0, 0.0, 0.0); onClose() }) { Text(t("清除去皮", "Clear Tare")) }
    }, title = { Text(t("不銹鋼空兜重（克）", "Empty bowl weights (g)")) }, text = {
        Column { tares.forEachIndexed { i, v -> Field(v, "S${i + 1}") } }
    })
}

// 餐膳紀錄 -----------------------------------------------------------------------------------------

@Composable
private fun HistoryTab(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // The language keys the analyses below, so switching it rebuilds their text.
    val isEn = LocalIsEnglish.current
    // Offset in months from the current month: 0 is now, -1 last month; the arrows change it
    // without bound.
    val monthOffset = remember { mutableStateOf(0) }
    // Selection starts on today's date string and is compared as a string with each cell's date.
    val selected = remember { mutableStateOf(today()) }
    // When true, the list below shows every meal instead of only the selected day's.
    val showAllMeals = remember { mutableStateOf(false) }
    // Every meal is analysed once per change of meals, profile or language and looked up by meal
    // id, so recomposing on a tap does not rerun the engine.
    val analyses = remember(state.meals, state.profile, isEn) {
        state.meals.associate { it.id to NutritionEngine.analyseMeal(it.items, MealType.fromKey(it.mealTypeKey), state.profile, isEn) }
    }
    // Setting day 1 before adding months avoids day overflow: from the 31st, adding one month
    // first could skip a shorter month.
    val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, monthOffset.value) }
    // Year and month are read after the offset, so going back from January lands on December of
    // the previous year.
    val year = cal.get(Calendar.YEAR)
    // Calendar months are zero-based, so one is added for display and for the date strings.
    val month = cal.get(Calendar.MONTH) + 1
    // DAY_OF_WEEK counts Sunday as 1, so weeks start on Sunday; a month beginning on a Wednesday
    // (4) gets three empty leading cells.
    val cells = List(cal.get(Calendar.DAY_OF_WEEK) - 1) { null } + (1..cal.getActualMaximum(Calendar.DAY_OF_MONTH)).map { d ->
        val ds = "%04d-%02d-%02d".format(Locale.US, year, month, d)
        // Future days are found by string comparison, which works only because both sides are
        // zero-padded yyyy-MM-dd.
        CalendarDayCell(ds, d, month, year, ds == today(), ds > today())
    }
    Page {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Previous month; there is no lower limit.
            TextButton({ monthOffset.value-- }) { Text("‹") }
            // Year and zero-padded month head the calendar, for example 2-digit month "03".
            Text("$year-%02d".format(month), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // Next month; there is no upper limit, so future months show only greyed days.
            TextButton({ monthOffset.value++ }) { Text("›") }
        }
        // Cells are cut into rows of seven, so the last row may be shorter.
        cells.chunked(7).forEach { week ->
            Row {
                // Each cell keeps weight 1 and a square shape; empty leading cells are drawn but
                // cannot be clicked.
                week.forEach { cell ->
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp)
                        .background(if (cell?.dateStr == selected.value) BrandGreen else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable(cell != null) { selected.value = cell!!.dateStr; showAllMeals.value = false }) {
                        // Only real days get content; null cells stay blank padding.
                        if (cell != null) {
                            // Selection is recomputed per cell, so the highlighted day moves as
                            // soon as selected changes.
                            val isSel = cell.dateStr == selected.value
                            // Text is white on the selected day, grey on future days and dark
                            // otherwise; the traffic lights come from that day's meals through the
                            // cached analyses.
                            DayCellContent(cell, isSel, if (isSel) Color.White else if (cell.isFuture) LightGrayColor else InkDark,
                                state.meals.filter { it.dateStr == cell.dateStr }.mapNotNull { analyses[it.id]?.light })()
                        }
                    }
                }
                // A short last row is padded with weighted spacers, so its cells keep the same
                // width as full rows.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Switching between all meals and one day keeps the selected date, so switching back
        // returns to it.
        TextButton({ showAllMeals.value = !showAllMeals.value }) {
            Text(if (showAllMeals.value) t("只看所選日子", "Selected day only") else t("顯示全部紀錄", "Show all meals"))
        }
        // Meals without an analysis are skipped, which cannot happen while the cache is keyed on
        // the same meal list.
        state.meals.filter { showAllMeals.value || it.dateStr == selected.value }.forEach { meal ->
            val analysis = analyses[meal.id] ?: return@forEach
            // The whole card opens the report, the same action as the Report button below it.
            Surface(Modifier.fillMaxWidth().clickable(onClick = OpenMealReportAction(viewModel, meal)), RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, CardBorder)) {
                Column {
                    // The row content gets the show-all flag so it can present the meal's date
                    // when meals from several days are listed.
                    HistoryMealRowContent(analysis, viewModel, meal, isEn, MealType.fromKey(meal.mealTypeKey), showAllMeals)()
                    Row {
                        // Same report action as tapping the card.
                        TextButton(OpenMealReportAction(viewModel, meal)) { Text(t("營養報告", "Report")) }
                        // Opens the leftover screen for this meal by its id.
                        TextButton({ viewModel.openLeftoverMeasure(meal.id) }) { Text(t("記錄剩餘量", "Log Leftovers")) }
                        // Deletion goes through a shared action built from the view model and the
                        // meal.
                        TextButton(DeleteMealAction(viewModel, meal)) { Text(t("刪除", "Delete"), color = LightRedColor) }
                    }
                }
            }
        }
    }
}

// 健康與設定 ---------------------------------------------------------------------------------------

@Composable
private fun SettingsTab(
    viewModel: CalmeRelViewModel,
    state: CalmeRelUiState,
    onGrantAllFilesClick: () -> Unit,
    onLoadModelClick: () -> Unit,
    showBowlTare: MutableState<Boolean>,
) {
    // The language is read once here and passed to the profile chips, which are built outside t().
    val isEn = LocalIsEnglish.current
    // Settings are read per composition; the callbacks below copy from this snapshot.
    val s = state.settings
    // Shows the full-screen profile wizard in edit mode.
    val showEdit = remember { mutableStateOf(false) }
    // Shows the developer options; their drafts exist only while it is open.
    val showDev = remember { mutableStateOf(false) }
    // Holds the password typed for account deletion; it is cleared after each attempt.
    val deletePassword = remember { mutableStateOf("") }
    // Keyed on the saved value, so the draft is reseeded whenever settings change elsewhere.
    val fontScale = remember(s.fontScale) { mutableStateOf(s.fontScale) }
    // Also keyed on the saved value, which lets the effect below skip the run caused by reseeding.
    val autoSpeak = remember(s.autoSpeakReport) { mutableStateOf(s.autoSpeakReport) }
    // The voice switch only flips its holder, so the choice is saved here.
    LaunchedEffect(autoSpeak.value) {
        // The comparison skips the run at first composition and after a reseed, when the draft
        // already equals the saved value.
        if (autoSpeak.value != s.autoSpeakReport) viewModel.updateSettings(s.copy(autoSpeakReport = autoSpeak.value))
    }
    Page {
        // Profile is read inside the page so the summary and chips follow profile updates.
        val p = state.profile
        // Height and weight are rounded to whole numbers for the summary line only.
        Text("${p.name} · " + t("${p.age} 歲 · ${p.heightCm.roundToInt()} 厘米 · ${p.weightKg.roundToInt()} 公斤",
            "${p.age} y · ${p.heightCm.roundToInt()} cm · ${p.weightKg.roundToInt()} kg"), style = MaterialTheme.typography.titleMedium)
        // Chips show the profile's conditions and flags in the current language.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { ProfileChips(p, isEn) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Edit opens the wizard in a dialog; Redo Setup goes back through onboarding via the
            // view model.
            Button({ showEdit.value = true }) { Text(t("編輯健康檔案", "Edit Profile")) }
            // Redo Setup sends the user back through onboarding via the view model instead of a
            // local dialog.
            OutlinedButton({ viewModel.reopenOnboarding() }) { Text(t("重新健康引導", "Redo Setup")) }
        }
        // Unlike in the wizard, additions and removals here go straight to the view model.
        RestrictionsEditor(p.restrictions, viewModel::addRestriction, viewModel::removeRestriction)
        // The same display and voice editor as the wizard, bound to the keyed drafts above.
        DisplayVoicePreferences(viewModel, state, fontScale, autoSpeak)
        // Heading for the camera and plate-zone controls below.
        Text(t("鏡頭畫面與餐格", "Camera view & zones"), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only four rotations are offered; each chip keeps the current zones and changes only
            // the camera view.
            listOf(0, 90, 180, 270).forEach { deg ->
                FilterChip(s.cameraView.rotationDeg == deg, { viewModel.updateRoiAndCamera(s.roiConfig, s.cameraView.copy(rotationDeg = deg)) }, { Text("$deg°") })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Zoom shown to one decimal, for example ×1.5.
            Text("×${"%.1f".format(s.cameraView.zoom)}")
            // Each step is 0.5; any limits are left to updateCameraZoom.
            OutlinedButton({ viewModel.updateCameraZoom(s.cameraView.zoom - 0.5f) }) { Text(t("縮小", "Zoom out")) }
            // Zoom in by the same 0.5 step.
            OutlinedButton({ viewModel.updateCameraZoom(s.cameraView.zoom + 0.5f) }) { Text(t("放大", "Zoom in")) }
        }
        // Resets the zones to the LEFT_ONE_RIGHT_TWO preset while keeping rotation and zoom.
        TextButton({ viewModel.updateRoiAndCamera(PlateRoiConfig.LEFT_ONE_RIGHT_TWO, s.cameraView) }) { Text(t("重設餐格框位", "Reset Zones")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opens the full-screen developer options.
            OutlinedButton({ showDev.value = true }) { Text(t("開發者選項", "Developer Options")) }
            // Reloading is a view-model call that does not go through the file picker callback.
            OutlinedButton({ viewModel.loadLocalModel() }) { Text(t("重新載入本地 AI", "Reload Local AI")) }
        }
        // Logging out clears the signed-in user, which makes the root show the login screen.
        OutlinedButton({ viewModel.logout() }, Modifier.fillMaxWidth()) { Text(t("登出", "Log out")) }
        // The deletion password is typed here and checked by the view model.
        Field(deletePassword, t("輸入密碼以刪除帳戶", "Password to delete account"), true)
        // The password box is cleared after every attempt, whether or not deletion succeeded.
        TextButton({ viewModel.deleteCurrentAccount(deletePassword.value); deletePassword.value = "" }) {
            Text(t("永久刪除帳戶", "Delete Account"), color = LightRedColor)
        }
    }
    // Full-screen edit dialog; dismissing it discards the wizard's drafts.
    if (showEdit.value) {
        // usePlatformDefaultWidth false lets the dialog use the whole screen width.
        Dialog({ showEdit.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            // A full-size surface gives the wizard a solid background inside the dialog.
            Surface(Modifier.fillMaxSize()) {
                // The wizard runs in edit mode, so its last button saves and its skip reads
                // Cancel.
                ProfileWizard(viewModel, state, true, { profile, f, a ->
                    viewModel.updateProfile(profile)
                    // Settings are copied from the snapshot taken when this tab composed, with
                    // both drafts written in.
                    viewModel.updateSettings(s.copy(fontScale = f, autoSpeakReport = a))
                    // The dialog closes only after both profile and settings are sent.
                    showEdit.value = false
                }) { showEdit.value = false }
            }
        }
    }
    // Drafts are created inside this branch, so they are dropped when the options close and
    // reseeded from settings when reopened.
    if (showDev.value) {
        // Device base URL draft, seeded from settings.
        val esp32Url = remember { mutableStateOf(s.esp32BaseUrl) }
        // Set once the device address has been saved, to show a notice.
        val ipSaved = remember { mutableStateOf(false) }
        // Sensor chosen for calibration, starting at 1.
        val sensor = remember { mutableStateOf(1) }
        // Grams typed for calibration, starting blank.
        val calGrams = remember { mutableStateOf("") }
        // Hugging Face token draft, seeded from settings; the downloader sends it only when not
        // blank.
        val hfToken = remember { mutableStateOf(s.hfToken) }
        // Demo server URL draft, seeded from settings.
        val demoServer = remember { mutableStateOf(s.demoServerUrl) }
        // Whether the model downloader section is shown.
        val showDownloader = remember { mutableStateOf(false) }
        // Defaults to the first preset's id, or "custom" when the preset list is empty.
        val presetId = remember { mutableStateOf(ModelPresets.all.firstOrNull()?.id ?: "custom") }
        // URL typed when no preset is chosen.
        val customUrl = remember { mutableStateOf("") }
        // One close action is shared by the dialog and its content; it also clears calibration
        // feedback, so a later open starts without an old result.
        val close = { showDev.value = false; viewModel.clearCalibrationFeedback() }
        // Full-width dialog so the long options list has room.
        Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
            // The surface uses the app's cream background like the main screens.
            Surface(Modifier.fillMaxSize(), color = SurfaceCream) {
                // All drafts are passed as state holders, so the options content edits them in
                // place.
                DeveloperOptionsDialogContent(
                    onDismiss = close, state = state, esp32UrlState = esp32Url, viewModel = viewModel,
                    ipSavedNoticeState = ipSaved, showBowlTareDialogState = showBowlTare,
                    weights = state.lastRawSensorWeights ?: PlateWeights(0.0, 0.0, 0.0),
                    selectedSensorState = sensor, calGramsInputState = calGrams, hfTokenInputState = hfToken,
                    onRequestAllFilesAccess = onGrantAllFilesClick, onPickModelFile = onLoadModelClick,
                    demoServerInputState = demoServer, showModelDownloaderState = showDownloader,
                    selectedPresetIdState = presetId, uriHandler = LocalUriHandler.current, customModelUrlState = customUrl,
                )
            }
        }
    }
}

// 覆蓋層 -------------------------------------------------------------------------------------------

@Composable
private fun OverlayBar(title: String, onClose: () -> Unit) {
    // Title row shared by every overlay, with a close button at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title takes all width the close button leaves.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Close runs whatever the overlay passes, which here is always closeOverlay.
        TextButton(onClose) { Text(t("關閉", "Close")) }
    }
}

/** Lists the catalog's dishes; a tap hands the dish to onSelect. */
@Composable
private fun DishPickerDialog(onDismiss: () -> Unit, header: @Composable () -> Unit = {}, onSelect: (FoodItem) -> Unit) {
    // The language is read once for the dish names, which are built outside t().
    val isEn = LocalIsEnglish.current
    // Dismissing from outside calls onDismiss, the same as the Cancel button.
    Dialog(onDismiss) {
        // Rounded surface for the dialog body.
        Surface(shape = RoundedCornerShape(16.dp)) {
            // The list scrolls, since the catalog can be longer than the screen.
            Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState())) {
                // Optional slot above the list; the add flow uses it for zone chips.
                header()
                // Every catalog dish is listed in catalog order.
                DishCatalog.allDishes.forEach { dish ->
                    TextButton(dishPickerSelectAction(dish, onSelect)) { Text(dish.displayName(isEn)) }
                }
                // Cancel calls onDismiss, so callers clear their own picker state there.
                TextButton(onDismiss) { Text(t("取消", "Cancel")) }
            }
        }
    }
}

/**
 * Reviews the recognised dishes before saving; every edit goes to the view model by item index.
 */
@Composable
private fun ReviewOverlay(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // The language is read once for dish names in the headers.
    val isEn = LocalIsEnglish.current
    // Index of the item whose dish is being replaced; null means no picker is open.
    val changing = remember { mutableStateOf<Int?>(null) }
    // Whether the add-dish picker is open.
    val adding = remember { mutableStateOf(false) }
    // Zone for a new dish, ZONE_1 until a chip is chosen.
    val addZone = remember { mutableStateOf(PlateZone.ZONE_1) }
    Page {
        // Closing leaves without saving.
        OverlayBar(t("確認辨識結果", "Review dishes")) { viewModel.closeOverlay() }
        // AI summary, hidden when blank.
        if (state.pendingAiSummary.isNotBlank()) Text(state.pendingAiSummary, color = InkMuted)
        // Name of the recogniser that produced these items.
        Text(state.pendingRecognizerName, color = InkMuted)
        // Items are listed by index, which every button below passes back to the view model.
        state.pendingItems.forEachIndexed { i, item ->
            val name = remember(item) { mutableStateOf(item.food.nameZh) }
            // Drafts are keyed on the item, so they reseed when the view model replaces it, for
            // example after an update or a dish change.
            val grams = remember(item) { mutableStateOf("%.0f".format(item.grams)) }
            // One bordered card per pending item.
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), border = BorderStroke(1.dp, CardBorder)) {
                // Header, fields and actions stacked inside the card.
                Column(Modifier.padding(10.dp)) {
                    // Confidence is shown as a whole percentage: 0.87 becomes 87%.
                    Text("${PlateZone.fromKey(item.zoneKey).sensorLabel} · ${item.food.displayName(isEn)} · ${(item.confidence * 100).roundToInt()}%",
                        fontWeight = FontWeight.Bold)
                    // The name draft starts from the Chinese name, whichever language is shown.
                    Field(name, t("菜式名稱", "Dish name"))
                    // Grams shown with no decimals, so 152.4 g appears as "152".
                    Field(grams, t("重量（克）", "Weight (g)"))
                    // Actions wrap onto a new line on narrow screens.
                    FlowRow {
                        // Unparsable grams fall back to the item's current weight, so only the
                        // name changes.
                        TextButton({ viewModel.updatePendingItemNameAndGrams(i, name.value, grams.value.toDoubleOrNull() ?: item.grams) }) { Text(t("更新", "Update")) }
                        // Opens the dish picker for this item's index.
                        TextButton({ changing.value = i }) { Text(t("換菜式", "Change dish")) }
                        // Removing shifts later items down one index; the list recomposes from new
                        // state.
                        TextButton({ viewModel.removePendingItem(i) }) { Text(t("移除", "Remove"), color = LightRedColor) }
                    }
                }
            }
        }
        // Opens the add picker with zone chips.
        OutlinedButton({ adding.value = true }, Modifier.fillMaxWidth()) { Text(t("新增菜式", "Add dish")) }
        // Saving goes through the view model with whatever pending items are left.
        Button({ viewModel.confirmAndSaveMeal() }, Modifier.fillMaxWidth()) { Text(t("確認並儲存", "Confirm & Save")) }
    }
    // The chosen dish replaces the food at the stored index, then the picker closes.
    changing.value?.let { i -> DishPickerDialog({ changing.value = null }) { viewModel.replacePendingItemFood(i, it); changing.value = null } }
    // Only one of the two pickers is usually open, since each is opened from its own button.
    if (adding.value) {
        // The header slot adds one chip per zone to pick where the new dish goes.
        DishPickerDialog({ adding.value = false }, {
            Row { PlateZone.entries.forEach { z -> FilterChip(addZone.value == z, { addZone.value = z }, { Text(z.sensorLabel) }) } }
        }) { viewModel.addPendingItem(addZone.value, it, state.pendingWeights.gramsFor(addZone.value)); adding.value = false }
    }
}

/**
 * Shows the nutrition report for the meal selected in the view model.
 */
@Composable
private fun ReportOverlay(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // The language is read once for labels and for the analysis text.
    val isEn = LocalIsEnglish.current
    // The meal is looked up by the selected id in the current list.
    val meal = state.meals.firstOrNull { it.id == state.selectedMealId }
    // The page hosts the bar, photo and report rows.
    Page {
        // Closing returns to the tab underneath.
        OverlayBar(t("營養報告", "Nutrition report")) { viewModel.closeOverlay() }
        // With no matching meal, only the title bar is shown.
        if (meal == null) return@Page
        // The analysis is recomputed on every composition, from the meal's items, meal type,
        // profile and language.
        val analysis = NutritionEngine.analyseMeal(meal.items, MealType.fromKey(meal.mealTypeKey), state.profile, isEn)
        // The photo is loaded once per path and kept across recompositions.
        val photo = remember(meal.photoPath) { viewModel.loadMealPhoto(meal.photoPath) }
        // Without a photo the report starts with the date line.
        if (photo != null) Image(photo.asImageBitmap(), null, Modifier.fillMaxWidth().aspectRatio(4f / 3f))
        // Date, time and meal type of the meal.
        Text("${meal.dateStr} ${meal.timeStr} · ${MealType.fromKey(meal.mealTypeKey).displayLabel(isEn)}")
        // Score and traffic light share one colour from the light.
        Text(t("營養分數 ${analysis.score} · ", "Score ${analysis.score} · ") + analysis.light.displayLabel(isEn),
            color = trafficColor(analysis.light), style = MaterialTheme.typography.titleLarge)
        // Lead summary text from the analysis.
        Text(analysis.leadText)
        // Alerts whose severity order is 0 are drawn in red; all others in the default dark ink.
        analysis.alerts.forEach { alert ->
            Text("${alert.severity.displayLabel(isEn)}：${alert.title} — ${alert.message} ${alert.advice}",
                color = if (alert.severity.order == 0) LightRedColor else InkDark)
        }
        // Bars take percent over 100 clamped to 0..1, so 130% fills the bar and never overflows.
        analysis.progressRows.forEach { row ->
            Text("${row.label} ${"%.1f".format(row.value)} / ${"%.1f".format(row.target)} ${row.unit} (${row.percent}%)")
            // Each bar is coloured by its row's own status.
            LinearProgressIndicator({ (row.percent / 100f).coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = trafficColor(row.status))
        }
        // Suggestion for the next meal.
        Text(analysis.nextMealSuggestion, color = InkMuted)
        // The appetite line appears only once an appetite percentage has been recorded for the
        // meal.
        meal.appetitePercent?.let { pct -> AppetiteLabel(pct, NutritionEngine.assessAppetite(pct, isEn))() }
        // Report actions wrap on narrow screens.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spoken text comes from the analysis's own TTS field, not from the rows shown
            // above.
            Button({ viewModel.speakText(analysis.ttsText) }) { Text(t("朗讀報告", "Speak Report")) }
            // Stops any speech in progress.
            OutlinedButton({ viewModel.stopSpeaking() }) { Text(t("停止朗讀", "Stop Speaking")) }
            // This call passes an extra true argument that the history tab's call omits.
            OutlinedButton({ viewModel.openLeftoverMeasure(meal.id, true) }) { Text(t("記錄剩餘量", "Log Leftovers")) }
        }
    }
}

/**
 * Shows a suggested plan of meals for today from the profile.
 */
@Composable
private fun MealPlanOverlay(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // The language is read once; it also keys the plan below.
    val isEn = LocalIsEnglish.current
    // The plan is regenerated only when profile, plan variant or language changes; the date is
    // read once per generation.
    val plan = remember(state.profile, state.mealPlanVariant, isEn) {
        NutritionEngine.generateDailyMealPlan(state.profile, today(), state.mealPlanVariant, isEn)
    }
    // The page hosts the bar, badges and meal cards.
    Page {
        // Closing returns to the tab underneath.
        OverlayBar(t("今日適配餐單", "Today's meal plan")) { viewModel.closeOverlay() }
        // Profile badges joined with " · ".
        Text(plan.profileBadges.joinToString(" · "), color = InkMuted)
        // One section per recommended meal.
        plan.meals.forEach { rec ->
            Text("${rec.mealType.displayLabel(isEn)} · ${rec.reason}", fontWeight = FontWeight.Bold)
            // Tags for the recommended plate.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(RecommendedPlateTags(rec)) { invoke() } }
            // The three plate items are in S1, S2, S3 order, matching the destructuring on the
            // next line.
            val items = listOf(rec.s1Item, rec.s2Item, rec.s3Item)
            // Each food is scaled to its own gram weight before display.
            val (s1, s2, s3) = items.map { NutritionEngine.scaleFood(it.food, it.grams) }
            // Total plate weight is the rounded sum of the three items' grams.
            RecommendedPlateCardContent(items.sumOf { it.grams }.roundToInt(), rec, isEn, s1, s2, s3)
        }
        // Shuffle is a view-model call; the plan above follows any change it makes to the variant.
        Button({ viewModel.shuffleMealPlan() }, Modifier.fillMaxWidth()) { Text(t("換一組餐單", "Shuffle")) }
    }
}

/**
 * Measures leftovers for one meal against what was logged in each zone, then saves them per zone.
 */
@Composable
private fun LeftoverOverlay(viewModel: CalmeRelViewModel, state: CalmeRelUiState) {
    // The language is read once for zone and dish names.
    val isEn = LocalIsEnglish.current
    // The meal is looked up by the leftover id in the current list.
    val meal = state.meals.firstOrNull { it.id == state.leftoverMealId }
    // Typed values per zone, cleared whenever a different meal is opened.
    val edited = remember(meal?.id) { mutableStateMapOf<PlateZone, Double>() }
    // Zone being typed; null means the dialog is closed.
    val editingZone = remember { mutableStateOf<PlateZone?>(null) }
    // The page hosts the bar, zone rows and save button.
    Page {
        // Closing leaves without saving.
        OverlayBar(t("吃後剩餘量", "Leftovers")) { viewModel.closeOverlay() }
        // With no matching meal, only the title bar is shown.
        if (meal == null) return@Page
        // Items are grouped by zone so each zone's before and after weights can be compared.
        val itemsByZone = meal.items.groupBy { PlateZone.fromKey(it.zoneKey) }
        // Settings are read for the three bowl tares.
        val s = state.settings
        // What is left is the plate's net reading (raw minus the bowl tare) unless typed in.
        fun before(z: PlateZone) = itemsByZone[z].orEmpty().sumOf { it.grams }
        // Typed values come first, then the raw reading minus that zone's tare, then saved
        // leftovers. A raw 180 g on a zone with a 150 g tare gives 30 g; a reading below the tare
        // floors at 0. Tares are picked by the zone's ordinal, so the first PlateZone entry pairs
        // with bowlTareS1.
        fun left(z: PlateZone): Double = edited[z] ?: state.lastRawSensorWeights?.let {
            (it.gramsFor(z) - listOf(s.bowlTareS1, s.bowlTareS2, s.bowlTareS3)[z.ordinal]).coerceAtLeast(0.0)
        } ?: itemsByZone[z].orEmpty().sumOf { it.leftoverGrams ?: 0.0 }
        // Fraction left is clamped to 0..1 and is 0 for an empty zone: 50 g left of 200 g gives
        // 0.25.
        fun frac(z: PlateZone) = if (before(z) > 0) (left(z) / before(z)).coerceIn(0.0, 1.0) else 0.0
        // Device status, so it is visible whether readings are coming in.
        Text(state.esp32StatusText, color = InkMuted)
        // Zones are passed in 3, 2, 1 order, matching the capture screen's layout.
        LeftoverRowContent(frac(PlateZone.ZONE_3), frac(PlateZone.ZONE_2), frac(PlateZone.ZONE_1), itemsByZone, isEn, editingZone)
        // Total logged weight over all zones.
        val total = PlateZone.entries.sumOf { before(it) }
        // Each zone's leftover is capped at what it held before. With 200 g and 100 g logged and
        // 50 g and 150 g left, the sum is 50 + 100 = 150 of 300, giving 50%; an empty plate gives
        // 0%.
        val leftPct = if (total > 0) (PlateZone.entries.sumOf { left(it).coerceAtMost(before(it)) } / total * 100).roundToInt() else 0
        // The appetite check takes the percentage eaten, so 50% left is passed as 50.
        LeftoverAssessmentLabel(NutritionEngine.assessAppetite(100 - leftPct, isEn), leftPct)
        // Only zones that held food get an edit button.
        PlateZone.entries.filter { before(it) > 0 }.forEach { z ->
            TextButton({ editingZone.value = z }) {
                // Left and before weights shown with no decimals, for example "30 / 200g".
                Text("${z.sensorLabel} ${z.displayLabel(isEn)}：${"%.0f".format(left(z))} / ${"%.0f".format(before(z))}g")
            }
        }
        // Every item maps its zone key to that zone's total leftover, so items sharing a zone
        // collapse to one entry holding the zone total.
        Button({ viewModel.recordMealLeftovers(meal.id, meal.items.associate { it.zoneKey to left(PlateZone.fromKey(it.zoneKey)) }) },
            Modifier.fillMaxWidth()) { Text(t("儲存剩餘量", "Save Leftovers")) }
    }
    // The edit dialog opens for whichever zone was tapped.
    editingZone.value?.let { z ->
        val grams = remember(z) { mutableStateOf("") }
        // Dismissing from outside closes without changing anything.
        AlertDialog({ editingZone.value = null }, {
            // Blank or non-numeric input leaves the zone's value unchanged; a valid number
            // overrides the sensor reading for that zone.
            TextButton({ grams.value.toDoubleOrNull()?.let { edited[z] = it }; editingZone.value = null }) { Text(t("確定", "OK")) }
        }, title = { Text("${z.sensorLabel} ${z.displayLabel(isEn)}") }, text = { Field(grams, t("剩餘重量（克）", "Grams left")) })
    }
}
