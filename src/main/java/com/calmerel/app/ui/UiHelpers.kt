/*
 * Shared helpers of the UI pieces: the language the root provides and t(zh, en) that reads it,
 * the profile chip texts, lower-case colour names pointing at Theme.kt's colours, traffic-light
 * and zone colours, and the small composables and labels the screen pieces call.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmerel.app.CalmeRelUiState
import com.calmerel.app.CalmeRelViewModel
import com.calmerel.app.ai.ModelPreset
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.data.NutrientTotals
import com.calmerel.app.data.PlateZone
import com.calmerel.app.data.RecommendedPlateMeal
import com.calmerel.app.data.TrafficLight
import kotlin.math.roundToInt

// ── Language ─────────────────────────────────────────────────────────────────
/** 目前介面語言；根畫面由 settings.isEnglish 提供。 */
val LocalIsEnglish = staticCompositionLocalOf { false }

/** Picks the Chinese or English text by the language the root provides. */
@Composable
fun t(zh: String, en: String): String = if (LocalIsEnglish.current) en else zh

/** Texts of the health-profile chips; each reads the language through t, so nothing need provide it. */
object SettingsText {
    /**
     * A composable getter rather than a stored string, so each read calls t inside the caller's
     * composition and follows whatever LocalIsEnglish is provided there; a value computed once
     * would keep the first language.
     */
    val chewingProfileDesc: String @Composable get() = t("咀嚼困難", "Chewing difficulty")
    val swallowingStatusDesc: String @Composable get() = t("吞嚥困難", "Swallowing difficulty")
}

/**
 * The default is the SettingsText object itself, so reading LocalSettingsText.current works under
 * no provider. Being a static local, a newly provided value recomposes the whole subtree beneath
 * the provider.
 */
val LocalSettingsText = staticCompositionLocalOf { SettingsText }

// ── Colour names read by the pieces ──────────────────────────────────────────
val brandGreen = BrandGreen
/**
 * Each lower-case name holds the same Color as its Theme.kt counterpart, so changing a colour in
 * Theme.kt changes it here too.
 */
val brandGreenLight = BrandGreenLight
val brandGreenSoft = BrandGreenSoft
val inkDark = InkDark
val inkMuted = InkMuted
val cardBorder = CardBorder
val tileNeutral = TileNeutral
val lightGreenColor = LightGreenColor
val lightGreenBg = LightGreenBg
val lightAmberColor = LightAmberColor
val lightRedColor = LightRedColor
val lightGrayColor = LightGrayColor
val zoneS1Green = ZoneS1Green
val zoneS2Orange = ZoneS2Orange
val zoneS3Blue = ZoneS3Blue
/**
 * DangerRed and RedLabel read LightRedColor, and OnSurfaceMuted and InkSecondary read InkMuted, so
 * any change to those two theme colours reaches all of these names at once.
 */
val DangerRed = LightRedColor
val OnSurfaceMuted = InkMuted
val InkSecondary = InkMuted
/**
 * Amber600, AmberDark and RedDark are the only colours here written as literals rather than read
 * from Theme.kt.
 */
val Amber600 = Color(0xFFD97706)
val AmberLabel = LightAmberColor
val AmberDark = Color(0xFF92400E)
val RedDark = Color(0xFF991B1B)
val RedLabel = LightRedColor

/**
 * The when has no else branch, so a new TrafficLight constant stops compiling here, in
 * trafficHaloColor and in trafficSoftBg until each maps it. NONE is drawn grey.
 */
fun trafficColor(light: TrafficLight): Color = when (light) {
    TrafficLight.GREEN -> LightGreenColor
    TrafficLight.AMBER -> LightAmberColor
    TrafficLight.RED -> LightRedColor
    TrafficLight.NONE -> LightGrayColor
}

/**
 * For NONE the halo is the neutral track colour, not a grey halo.
 */
fun trafficHaloColor(light: TrafficLight): Color = when (light) {
    TrafficLight.GREEN -> LightGreenHalo
    TrafficLight.AMBER -> LightAmberHalo
    TrafficLight.RED -> LightRedHalo
    TrafficLight.NONE -> TrackNeutral
}

/**
 * For NONE the soft background is the plain neutral tile colour, so an unrated item looks like an
 * empty tile.
 */
fun trafficSoftBg(light: TrafficLight): Color = when (light) {
    TrafficLight.GREEN -> LightGreenBg
    TrafficLight.AMBER -> LightAmberBg
    TrafficLight.RED -> LightRedBg
    TrafficLight.NONE -> TileNeutral
}

/** S1 green, S2 orange, S3 blue, as on the plate. */
fun zoneOverlayColor(zone: PlateZone): Color = when (zone) {
    // RecommendedPlateSlot uses the same mapping for its zone badge and grams text, so the plan
    // and the leftover tiles agree on zone colours.
    PlateZone.ZONE_1 -> ZoneS1Green
    PlateZone.ZONE_2 -> ZoneS2Orange
    PlateZone.ZONE_3 -> ZoneS3Blue
}

/** The Lucide icon names the profile chips use, mapped to Material icons. */
object LucideIcon {
    /**
     * Getters that return the Material icon on each read, so call sites keep the Lucide names.
     */
    val Smile: ImageVector get() = Icons.Filled.SentimentSatisfied
    val AlertCircle: ImageVector get() = Icons.Filled.ErrorOutline
    val ShieldCheck: ImageVector get() = Icons.Filled.VerifiedUser
}

// ── Settings / onboarding ────────────────────────────────────────────────────
/** 字體大小選擇：每個 A 以其倍數顯示，點選即回傳該倍數。 */
@Composable
fun FontSizeASelector(current: Float, onSelect: (Float) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chip selection uses exact Float equality, so current must be one of these four literals;
        // a scale that differs from them by rounding selects no chip. Example: 1.3f renders the A
        // at 16 × 1.3 = 20.8 sp.
        listOf(1.0f, 1.15f, 1.3f, 1.5f).forEach { s ->
            FilterChip(selected = current == s, onClick = { onSelect(s) }, label = { Text("A", fontSize = (16 * s).sp) })
        }
    }
}

// ── History / leftovers ──────────────────────────────────────────────────────
/** Opens the leftover measuring for the meal. */
fun openLeftoverMeasureAction(viewModel: CalmeRelViewModel, meal: MealRecord): () -> Unit =
    { viewModel.openLeftoverMeasure(meal.id) }

/**
 * The description is in the current language, so screen readers announce the icon; the tint is the
 * brand green.
 */
@Composable
fun leftoverIcon() {
    Icon(Icons.Filled.Restaurant, contentDescription = t("記錄剩食", "Record leftovers"), tint = brandGreen)
}

/** Grams served in the zone before eating. */
fun zoneBeforeGrams(itemsByZone: Map<PlateZone, List<MealItemRecord>>, zone: PlateZone): Double =
    itemsByZone[zone].orEmpty().sumOf { it.grams }

/**
 * A zone with no items gives an empty string via orEmpty. Names are joined with ", " in English
 * and with the ideographic comma in Chinese, e.g. "A, B" against "A、B"; FoodDisplayName(isEn)
 * supplies each item's text.
 */
fun zoneFoodName(itemsByZone: Map<PlateZone, List<MealItemRecord>>, isEn: Boolean, zone: PlateZone): String =
    itemsByZone[zone].orEmpty().joinToString(if (isEn) ", " else "、", transform = FoodDisplayName(isEn))

/** One plate-zone tile of the leftover row: zone, food, served grams and the part left. */
@Composable
fun LeftoverPlateZoneTile(
    zone: PlateZone,
    foodName: String,
    beforeG: Double,
    leftFraction: Double,
    color: Color,
    isEn: Boolean,
    heightDp: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One colour argument yields three tones: the fill at 11% alpha, the border at 55%, and the
    // full colour for the zone title. The fixed heightDp lets a row give all its tiles the same
    // height, and the whole tile takes the click.
    Surface(
        modifier = modifier.height(heightDp.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = color.copy(alpha = 0.11f),
        border = BorderStroke(1.5.dp, color.copy(alpha = 0.55f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The sensor label comes first, then the zone's name in the chosen language.
            Text("${zone.sensorLabel} ${zone.displayLabel(isEn)}", color = color, fontWeight = FontWeight.Bold)
            Text(foodName, color = inkDark, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // leftFraction is read as 0..1 and not clamped: 0.333 shows 33, and 1.2 would show
            // 120.
            val pct = (leftFraction * 100).roundToInt()
            // Served grams are rounded to whole grams, e.g. 152.6 and 0.333 give "153g · 33%
            // left".
            Text(t("${beforeG.roundToInt()}g · 剩 $pct%", "${beforeG.roundToInt()}g · $pct% left"), color = inkMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Capture ──────────────────────────────────────────────────────────────────
@Composable
fun MealTypeIconContent(mt: MealType, isEn: Boolean, icon: ImageVector, accentColor: Color) {
    // The box fills whatever size the caller gives, and the icon sits centred in it; the meal
    // type's label is its description.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = mt.displayLabel(isEn), tint = accentColor)
    }
}

// ── Meal plan ────────────────────────────────────────────────────────────────
@Composable
fun RecommendedPlateLeftSlot(rec: RecommendedPlateMeal, isEn: Boolean, scaledTotals: NutrientTotals) =
    RecommendedPlateSlot(rec.s3Item, PlateZone.ZONE_3, isEn, scaledTotals)

/**
 * The middle slot draws S2; the left slot draws S3 and the right slot S1, so the zones run right
 * to left.
 */
@Composable
fun RecommendedPlateMiddleSlot(rec: RecommendedPlateMeal, isEn: Boolean, scaledTotals: NutrientTotals) =
    RecommendedPlateSlot(rec.s2Item, PlateZone.ZONE_2, isEn, scaledTotals)

/**
 * RecommendedPlateRowContent is called and the value it returns is invoked at once, so the right
 * slot composes it in place.
 */
@Composable
fun RecommendedPlateRightSlot(rec: RecommendedPlateMeal, isEn: Boolean, scaledTotals: NutrientTotals) =
    RecommendedPlateRowContent(rec, isEn, scaledTotals)()

/** The S3 and S2 zones drawn like RecommendedPlateRowContent draws S1. */
@Composable
private fun RecommendedPlateSlot(item: MealItemRecord, zone: PlateZone, isEn: Boolean, totals: NutrientTotals) {
    // SpaceBetween keeps the badge row at the top and the food line at the bottom, whatever the
    // slot's height.
    Column(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 7.dp), verticalArrangement = Arrangement.SpaceBetween) {
        Row(Modifier.fillMaxWidth()) {
            Surface(shape = RoundedCornerShape(6.dp), color = zoneOverlayColor(zone)) {
                Text(zone.sensorLabel, Modifier.padding(horizontal = 6.dp), color = Color.White, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer takes the free width and pushes the grams to the right edge.
            Spacer(Modifier.weight(1f))
            Text("${item.grams.roundToInt()}g", color = zoneOverlayColor(zone), fontWeight = FontWeight.SemiBold)
        }
        // The kcal shown comes from the totals the caller passes in, not from the item, and the
        // food line is cut with an ellipsis after three lines.
        Text("${item.food.displayName(isEn)} · ${totals.kcal.roundToInt()} kcal", color = inkDark, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

// ── Developer options ────────────────────────────────────────────────────────
/** White card that holds one section of the developer options. */
@Composable
fun StitchCard(content: @Composable () -> Unit) {
    // Shape and colour are passed by position, as Surface's second and third parameters.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color.White, border = BorderStroke(1.dp, cardBorder), content = content)
}

@Composable
fun DeveloperOptionsTitle(onDismiss: () -> Unit, state: CalmeRelUiState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("返回", "Back")) }
        Column {
            Text(t("開發者選項", "Developer Options"), color = brandGreen, style = MaterialTheme.typography.titleLarge)
            // The model status line reads state.modelStatusText, the same text that
            // modelStatusBadge shows.
            Text(state.modelStatusText, color = inkMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun DeveloperOptionsDismissButton() = Text(t("關閉", "Close"))

@Composable
fun modelStatusBadge(state: CalmeRelUiState) {
    Text(
        state.modelStatusText,
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (state.isModelLoaded) lightGreenColor else inkMuted,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun loadModelLabel(state: CalmeRelUiState) =
    Text(if (state.hasAllFilesAccess) t("掃描載入", "Scan & Load") else t("授權掃描", "Grant & Scan"))

@Composable
fun pickModelFileLabel() = Text(t("選擇檔案", "Pick File"))

/** 示範電腦下載：伺服器位址欄與下載按鈕。 */
@Composable
fun demoServerSection(demoServerInput: MutableState<String>, state: CalmeRelUiState, viewModel: CalmeRelViewModel) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t("示範電腦一鍵安裝", "Demo PC 1-Tap Setup"), color = brandGreen, fontWeight = FontWeight.SemiBold)
        // The field writes each edit into the caller's MutableState, so the typed address lasts as
        // long as the caller keeps that state.
        OutlinedTextField(
            value = demoServerInput.value,
            onValueChange = { demoServerInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(t("示範伺服器", "Demo Server")) },
            singleLine = true,
        )
        // The address is read when the button is clicked. The button is disabled while a model is
        // loading or downloading, so this section cannot start a second job during either.
        Button(
            onClick = { viewModel.downloadModelFromDemoServer(demoServerInput.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isLoadingModel && !state.isDownloadingModel,
        ) { Text(t("從示範電腦下載", "Download from Demo PC")) }
    }
}

@Composable
fun modelDownloaderToggleLabel(showModelDownloaderState: MutableState<Boolean>) =
    Text(if (showModelDownloaderState.value) t("收起模型下載", "Hide Model Download") else t("模型下載", "Model Download"))

/**
 * Both texts come from the preset, and t picks one by the current language.
 */
@Composable
fun PresetChipLabel(preset: ModelPreset) = Text(t(preset.labelZh, preset.labelEn))

/**
 * Declared as a composable lambda value rather than a function, so it can be passed directly as a
 * chip's label slot.
 */
val customPresetChipLabel: @Composable () -> Unit = { Text(t("自訂網址", "Custom URL")) }

@Composable
fun modelPageLabel() = Text(t("模型頁面", "Model Page"))

@Composable
fun hfTokenLinkLabel() = Text(t("取得 Token", "Get Token"))

@Composable
fun customModelUrlLabel() = Text(t("模型網址", "Model URL"))

/**
 * The only label here not passed through t, so it reads the same in both languages.
 */
@Composable
fun hfTokenLabel() = Text("Hugging Face Token")

@Composable
fun cancelDownloadLabel() = Text(t("取消下載", "Cancel Download"))

@Composable
fun startDownloadLabel() = Text(t("開始下載", "Start Download"))
