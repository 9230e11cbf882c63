/*
 * Identifies food on a plate photo with an on-device multimodal model run through MediaPipe's LLM
 * Inference API, and turns the model's JSON reply into MealItemRecord items whose weights come
 * from the plate sensors. loadModel must succeed before analyzePlate can run. It stores the
 * engine, the model path and a backend label, and close resets all three. analyzePlate first
 * applies the camera rotation, zoom and pan. It then either crops and queries each weighted zone
 * on its own, or sends one downscaled whole-plate image and parses a multi-compartment reply. Both
 * parsers strip code fences, prefer a DishCatalog match, build a FoodItem from clamped per-100 g
 * values otherwise, and fall back to a placeholder item when the reply is not parseable JSON.
 */
package com.calmerel.app.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.genai.llminference.GraphOptions
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import com.google.mediapipe.tasks.genai.llminference.LlmInferenceSession
import com.google.mediapipe.tasks.genai.llminference.ProgressListener
import com.calmerel.app.data.AiAnalysisOutcome
import com.calmerel.app.data.CameraViewConfig
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.FoodItem
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.PlateRoiConfig
import com.calmerel.app.data.PlateWeights
import com.calmerel.app.data.PlateZone
import com.calmerel.app.data.ZoneRoi
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Holds at most one loaded engine at a time. The status properties below are derived entirely from
 * the three mutable fields.
 */
class OnDeviceFoodAnalyzer(internal val context: Context) {
    /**
     * Null until loadModel succeeds and again after close. isLoaded, the status labels and
     * analyzePlate all key off this field.
     */
    internal var llmInference: LlmInference? = null
    internal var activeBackendLabel: String = "未載入"
    /**
     * Read only to show the model file name in technicalDetailLabel.
     */
    internal var loadedModelPath: String = ""

    /**
     * ignoreUnknownKeys lets extra fields the model invents pass without failing the parse.
     * isLenient tolerates loosely formatted values such as unquoted strings.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true; isLenient = true }

    val isLoaded: Boolean get() = llmInference != null
    val statusLabel: String get() = if (isLoaded) "已就緒" else "未就緒"
    val technicalDetailLabel: String get() = if (isLoaded) {
        "${File(loadedModelPath).name} · $activeBackendLabel"
    } else {
        "尚未匯入模型檔"
    }

    /**
     * Any failure, such as a missing file or an engine creation error, is returned as
     * Result.failure. On success the Result carries a ready message naming the model file.
     */
    suspend fun loadModel(modelPath: String, preferGpu: Boolean): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Closing first means a load that fails partway leaves the analyzer unloaded rather
            // than still on the previous model.
            close()
            val modelFile = File(modelPath)
            require(modelFile.exists()) { "模型檔不存在：$modelPath" }

            val options = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(modelPath)
                .setMaxTokens(2048)
                .setMaxNumImages(3)
                .apply {
                    // When preferGpu is false, no backend is set and the library default applies.
                    // The label below records only which backend was requested.
                    if (preferGpu) {
                        setPreferredBackend(LlmInference.Backend.GPU)
                    }
                }
                .build()

            llmInference = LlmInference.createFromOptions(context, options)
            // These fields are assigned only after createFromOptions returns, so the status labels
            // never describe a model that failed to load.
            loadedModelPath = modelPath
            activeBackendLabel = if (preferGpu) "LiteRT GPU（自動 CPU fallback）" else "LiteRT CPU"
            "本地 AI 已就緒：${modelFile.name}"
        }
    }

    /**
     * All work runs on Dispatchers.IO, and every exception, including the not-loaded error, comes
     * back as Result.failure. onStreamProgress receives the accumulated text so far rather than
     * single tokens, so callers should replace what they show instead of appending.
     */
    suspend fun analyzePlate(
        bitmap: Bitmap,
        weights: PlateWeights,
        profile: HealthProfile,
        useFixedRoiCrop: Boolean = true,
        roiConfig: PlateRoiConfig = PlateRoiConfig(),
        cameraView: CameraViewConfig = CameraViewConfig(),
        onStreamProgress: (String) -> Unit = {},
    ): Result<AiAnalysisOutcome> = withContext(Dispatchers.IO) {
        runCatching {
            val inference = llmInference ?: error("本地 AI 尚未就緒，請先到「健康與設定」完成本地 AI 匯入或下載。")
            // The transform happens before either path, so ROI fractions and the whole-plate image
            // both refer to the rotated and zoomed view.
            val viewBitmap = applyCameraTransform(bitmap, cameraView)
            if (useFixedRoiCrop) {
                analyzePlateByFixedZones(
                    inference = inference,
                    bitmap = viewBitmap,
                    weights = weights,
                    profile = profile,
                    roiConfig = roiConfig,
                    onStreamProgress = onStreamProgress,
                )
            } else {
                // The whole plate is scaled so its longest side is at most 512 px, while
                // single-zone crops use 384 px.
                val resized = resizeForVision(viewBitmap, 512)
                val prompt = buildVisionPrompt(weights, profile)
                val rawOutput = runSingleVisionQuery(inference, resized, prompt, onStreamProgress)
                parseAiResponse(rawOutput, weights, "本地 AI 視覺辨識")
            }
        }
    }

    /**
     * Each call opens a fresh session with vision enabled, topK 40 and temperature 0.2, adds the
     * image before the text prompt, and suspends until the listener reports done. The session is
     * closed by use once the result is returned.
     */
    private suspend fun runSingleVisionQuery(
        inference: LlmInference,
        image: Bitmap,
        prompt: String,
        onStreamProgress: (String) -> Unit,
    ): String {
        val sessionOptions = LlmInferenceSession.LlmInferenceSessionOptions.builder()
            .setTopK(40)
            .setTemperature(0.2f)
            .setGraphOptions(GraphOptions.builder().setEnableVisionModality(true).build())
            .build()

        return LlmInferenceSession.createFromOptions(inference, sessionOptions).use { session ->
            session.addImage(BitmapImageBuilder(image).build())
            session.addQueryChunk(prompt)

            // This bridges the callback API to a coroutine. Each non-empty token is appended, and
            // the whole text so far is pushed to onStreamProgress.
            suspendCancellableCoroutine { cont ->
                val fullText = StringBuilder()
                try {
                    session.generateResponseAsync(
                        ProgressListener { token, done ->
                            if (!token.isNullOrEmpty()) {
                                fullText.append(token)
                                onStreamProgress(fullText.toString())
                            }
                            // The isActive check keeps the continuation from resuming twice, for
                            // example after cancellation or after the catch below has already
                            // resumed it.
                            if (done && cont.isActive) {
                                cont.resume(fullText.toString())
                            }
                        },
                    )
                } catch (e: Throwable) {
                    // A synchronous throw from generateResponseAsync is rethrown in the caller and
                    // ends up in analyzePlate's runCatching.
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Queries only zones holding at least 3 g, one sequential vision query per zone, in
     * PlateZone.entries order. Each zone yields one item. Non-blank model notes are prefixed with
     * the zone label and sensor and joined into the summary. Raw replies are concatenated under
     * per-sensor headers for debugging.
     */
    private suspend fun analyzePlateByFixedZones(
        inference: LlmInference,
        bitmap: Bitmap,
        weights: PlateWeights,
        profile: HealthProfile,
        roiConfig: PlateRoiConfig,
        onStreamProgress: (String) -> Unit,
    ): AiAnalysisOutcome {
        // The same 3 g threshold is used in parseAiResponse and createFallbackPreview.
        val activeZones = PlateZone.entries.filter { weights.gramsFor(it) >= 3.0 }
        // With no active zone, the model is never called and an empty item list is returned.
        if (activeZones.isEmpty()) {
            return AiAnalysisOutcome(
                items = emptyList(),
                aiSummaryZh = "三個感測器目前重量均低於 3 克，未偵測到餐格內有食物。",
                rawResponse = "",
                recognizerName = "本地 AI 視覺辨識",
            )
        }

        val items = mutableListOf<MealItemRecord>()
        val notes = mutableListOf<String>()
        val rawAll = StringBuilder()

        activeZones.forEachIndexed { index, zone ->
            val grams = (weights.gramsFor(zone) * 10.0).roundToInt() / 10.0
            // The header carries the position in the run, for example [2/3] for the second of
            // three active zones.
            val progressHeader = "[${index + 1}/${activeZones.size}] 正在辨識 ${zone.labelZh}（${zone.sensorLabel} · ${"%.1f".format(grams)}g）..."
            onStreamProgress(progressHeader)

            val cropped = cropZoneBitmap(bitmap, roiConfig.forZone(zone))
            val resized = resizeForVision(cropped, 384)
            val prompt = buildSingleZonePrompt(zone, grams, profile)
            // Every partial stream is prefixed with the header, so progress text always shows
            // which zone is being read.
            val raw = runSingleVisionQuery(inference, resized, prompt) { partial ->
                onStreamProgress("$progressHeader\n$partial")
            }
            rawAll.appendLine("=== ${zone.sensorLabel} ===")
            rawAll.appendLine(raw)

            // parseSingleZoneResponse returns an item even when the JSON fails to parse, so every
            // active zone contributes exactly one item.
            val parsed = parseSingleZoneResponse(raw, zone, grams)
            items += parsed.first
            // On a parse failure, the note is the start of the raw reply, so it still reaches the
            // summary.
            if (parsed.second.isNotBlank()) {
                notes += "${zone.labelZh}（${zone.sensorLabel} · ${parsed.first.food.nameZh}）：${parsed.second}"
            }
        }

        // The generic completion message is used only when no zone produced a note.
        val summary = if (notes.isNotEmpty()) {
            notes.joinToString("\n")
        } else {
            "已完成 ${activeZones.size} 個固定餐格的逐格裁切辨識，請確認菜式後產生報告。"
        }

        return AiAnalysisOutcome(
            items = items,
            aiSummaryZh = summary,
            rawResponse = rawAll.toString(),
            recognizerName = "本地 AI 分區視覺辨識",
        )
    }

    /**
     * Condition codes without a label in DishCatalog.conditionLabels are dropped, and an empty
     * result becomes a placeholder label. A restriction is tagged as allergy only when its kind
     * equals "allergy"; any other kind is tagged as avoidance. The JSON keys requested here are
     * exactly those parseSingleZoneResponse reads.
     */
    private fun buildSingleZonePrompt(zone: PlateZone, grams: Double, profile: HealthProfile): String {
        val conditionNames = profile.conditions
            .mapNotNull { DishCatalog.conditionLabels[it] }
            .ifEmpty { listOf("無特別標記") }
            .joinToString("、")
        val restrictions = profile.restrictions.joinToString("、") { item ->
            "${item.name}(${if (item.kind == "allergy") "過敏" else "忌口"})"
        }.ifEmpty { "無" }

        return """
這張相片係從固定餐盤精準裁切出嚟嘅「單一餐格特寫」：${zone.labelZh}（感測器 ${zone.sensorLabel}），實測重量係 ${"%.1f".format(grams)} 克。
長者健康設定：慢性病：$conditionNames；過敏／忌口：$restrictions。

請辨識這個餐格入面係咩食物（**唔限於固定清單，任何中式、港式、西式、日式、點心、飲品、生果、零食都可以辨識**）。
如果剛好符合以下常見家常菜之一，請填 matched_catalog_id；唔符合就將 matched_catalog_id 留空 "" 並由你估算該食物每 100 克營養：
[${DishCatalog.compactPromptReference()}]

請只輸出以下純 JSON（唔好加額外文字）：
{
  "name_zh": "繁體中文菜名或食物名",
  "name_en": "English name",
  "matched_catalog_id": "",
  "confidence": 0.90,
  "components": ["主要食材1", "主要食材2"],
  "gi_level": "low|medium|high",
  "is_hard": false,
  "allergens": [],
  "per_100g": {
    "kcal": 130,
    "protein_g": 8.0,
    "carbs_g": 15.0,
    "fat_g": 4.0,
    "sat_fat_g": 1.0,
    "fiber_g": 1.5,
    "sugar_g": 2.0,
    "sodium_mg": 260,
    "calcium_mg": 40,
    "iron_mg": 1.0,
    "potassium_mg": 200
  },
  "note_zh": "一句簡短溫暖嘅繁體中文營養觀察或食用小提示（不可作醫療處方）"
}
        """.trimIndent()
    }

    /**
     * Returns the item together with the model's note. If no JSON object can be parsed, a
     * placeholder FoodItem with fixed per-100 g values and confidence 0.55 is returned, paired
     * with the first 120 characters of the trimmed raw reply.
     */
    private fun parseSingleZoneResponse(
        rawOutput: String,
        zone: PlateZone,
        grams: Double,
    ): Pair<MealItemRecord, String> {
        val json = extractJsonBlock(rawOutput)
        // Any parse error, or valid JSON that is not an object such as an array, yields null here
        // and takes the fallback branch.
        val parsed = runCatching { jsonParser.parseToJsonElement(json).jsonObject }.getOrNull()
        if (parsed == null) {
            val fallbackFood = FoodItem(
                id = "ai_${UUID.randomUUID().toString().take(8)}",
                nameZh = "${zone.labelZh}食物（請核對）",
                aiDetected = true,
                defaultZone = zone.key,
                kcal = 135.0,
                proteinG = 7.5,
                carbsG = 15.0,
                fatG = 4.5,
                sodiumMg = 250.0,
            )
            return MealItemRecord(zone.key, fallbackFood, grams, 0.55, false) to rawOutput.trim().take(120)
        }

        val nameZh = parsed["name_zh"]?.asStringOrNull()?.trim().orEmpty()
        val nameEn = parsed["name_en"]?.asStringOrNull()?.trim().orEmpty()
        // This may be null or empty. DishCatalog.findMatch receives both the id and the Chinese
        // name.
        val matchedId = parsed["matched_catalog_id"]?.asStringOrNull()?.trim()
        // Out-of-range values are clamped, so 1.2 becomes 0.99. A missing or non-numeric value
        // becomes 0.85.
        val confidence = parsed["confidence"]?.asDoubleOrNull()?.coerceIn(0.1, 0.99) ?: 0.85
        val note = parsed["note_zh"]?.asStringOrNull()?.trim().orEmpty()

        val catalogHit = DishCatalog.findMatch(matchedId, nameZh)
        // A catalog hit is used unchanged, so the model's per_100g, allergens and other fields are
        // ignored for that dish.
        val food = if (catalogHit != null) {
            catalogHit
        } else {
            // If per_100g is missing or not an object, this is null and every nutrient below takes
            // its default.
            val per100 = parsed["per_100g"] as? JsonObject
            val components = (parsed["components"] as? JsonArray)
                ?.mapNotNull { it.asStringOrNull()?.trim() }
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
            // Entries are lowercased before filtering, so "Fish " becomes "fish". Only keys
            // present in DishCatalog.allergenLabels are kept.
            val allergens = (parsed["allergens"] as? JsonArray)
                ?.mapNotNull { it.asStringOrNull()?.trim()?.lowercase() }
                ?.filter { it in DishCatalog.allergenLabels.keys }
                ?: emptyList()
            // Any value other than low, medium or high, or a missing value, becomes "medium".
            val gi = parsed["gi_level"]?.asStringOrNull()?.lowercase()
                ?.takeIf { it in setOf("low", "medium", "high") }
                ?: "medium"

            FoodItem(
                id = "ai_${UUID.randomUUID().toString().take(8)}",
                nameZh = nameZh.ifBlank { "${zone.labelZh}食物" },
                nameEn = nameEn,
                aiDetected = true,
                defaultZone = zone.key,
                kcal = (per100?.get("kcal")?.asDoubleOrNull() ?: 135.0).coerceIn(0.0, 900.0),
                proteinG = (per100?.get("protein_g")?.asDoubleOrNull() ?: 7.0).coerceIn(0.0, 100.0),
                carbsG = (per100?.get("carbs_g")?.asDoubleOrNull() ?: 15.0).coerceIn(0.0, 100.0),
                fatG = (per100?.get("fat_g")?.asDoubleOrNull() ?: 5.0).coerceIn(0.0, 100.0),
                satFatG = (per100?.get("sat_fat_g")?.asDoubleOrNull() ?: 1.5).coerceIn(0.0, 100.0),
                fiberG = (per100?.get("fiber_g")?.asDoubleOrNull() ?: 1.5).coerceIn(0.0, 100.0),
                sugarG = (per100?.get("sugar_g")?.asDoubleOrNull() ?: 2.0).coerceIn(0.0, 100.0),
                sodiumMg = (per100?.get("sodium_mg")?.asDoubleOrNull() ?: 280.0).coerceIn(0.0, 5000.0),
                calciumMg = (per100?.get("calcium_mg")?.asDoubleOrNull() ?: 35.0).coerceIn(0.0, 2000.0),
                ironMg = (per100?.get("iron_mg")?.asDoubleOrNull() ?: 1.0).coerceIn(0.0, 100.0),
                potassiumMg = (per100?.get("potassium_mg")?.asDoubleOrNull() ?: 200.0).coerceIn(0.0, 3000.0),
                giLevel = gi,
                isHardFood = parsed["is_hard"]?.asBooleanOrNull() ?: false,
                allergens = allergens,
                components = components,
            )
        }

        // The weight is the sensor reading passed in, never an amount estimated by the model.
        return MealItemRecord(zone.key, food, grams, confidence, false) to note
    }

    /**
     * Builds demo items without the model: a fixed dish per zone, looked up by id with a list
     * position as backup. Zones under 3 g are dropped and the rest get confidence 0.75 with the
     * rounded sensor weight.
     */
    fun createFallbackPreview(weights: PlateWeights): AiAnalysisOutcome {
        val defaults = listOf(
            PlateZone.ZONE_1 to (DishCatalog.byId["dish_white_rice"] ?: DishCatalog.allDishes[0]),
            PlateZone.ZONE_2 to (DishCatalog.byId["dish_steamed_fish"] ?: DishCatalog.allDishes[12]),
            PlateZone.ZONE_3 to (DishCatalog.byId["dish_garlic_choy"] ?: DishCatalog.allDishes[28]),
        )

        val items = defaults.mapNotNull { (zone, dish) ->
            val grams = weights.gramsFor(zone)
            if (grams < 3.0) return@mapNotNull null
            MealItemRecord(zone.key, dish, (grams * 10.0).roundToInt() / 10.0, 0.75, false)
        }

        return AiAnalysisOutcome(
            items = items,
            aiSummaryZh = "本地 AI 尚未就緒，已先帶入示範菜式方便你確認或手動修改；請到「健康與設定」完成本地 AI 設定即可啟用離線自動辨識。",
            rawResponse = "",
            recognizerName = "本地 AI 視覺辨識",
        )
    }

    /**
     * This can be called when nothing is loaded. Errors from closing the engine are swallowed, and
     * the fields are reset either way.
     */
    fun close() {
        runCatching { llmInference?.close() }
        llmInference = null
        loadedModelPath = ""
        activeBackendLabel = "未載入"
    }

    /**
     * Converts the bitmap to ARGB_8888 when needed and only ever shrinks it. For example,
     * 4000×3000 with maxDim 512 gives a scale of 0.128 and a result of 512×384. An image already
     * within maxDim is returned at its size.
     */
    private fun resizeForVision(src: Bitmap, maxDim: Int): Bitmap {
        val safeSrc = if (src.config == Bitmap.Config.ARGB_8888) src else src.copy(Bitmap.Config.ARGB_8888, false)
        val longest = max(safeSrc.width, safeSrc.height)
        if (longest <= maxDim) return safeSrc
        val scale = maxDim.toFloat() / longest.toFloat()
        val nextW = max(1, (safeSrc.width * scale).roundToInt())
        val nextH = max(1, (safeSrc.height * scale).roundToInt())
        return Bitmap.createScaledBitmap(safeSrc, nextW, nextH, true)
    }

    /**
     * The whole-plate prompt lists all three sensor readings with their zone keys. Unlike the
     * single-zone prompt, it also includes the chewing and swallowing flags and asks for a
     * compartments array plus a summary.
     */
    private fun buildVisionPrompt(weights: PlateWeights, profile: HealthProfile): String {
        val conditionNames = profile.conditions
            .mapNotNull { DishCatalog.conditionLabels[it] }
            .ifEmpty { listOf("無特別標記") }
            .joinToString("、")
        val restrictions = profile.restrictions.joinToString("、") { item ->
            "${item.name}(${if (item.kind == "allergy") "過敏" else "忌口"})"
        }.ifEmpty { "無" }

        return """
你係一位服務香港長者嘅本地食物影像辨識助手（只作教育參考，唔作醫療診斷）。
請仔細睇這張餐盤相片，並結合三個餐格嘅重力感測器讀數：
- 左邊大格 (zone="vegetable", S3): ${"%.1f".format(weights.s3Grams)} 克
- 右上格 (zone="protein", S2): ${"%.1f".format(weights.s2Grams)} 克
- 右下格 (zone="staple", S1): ${"%.1f".format(weights.s1Grams)} 克

重要規則：
1. 請辨識相片中每一個有食物（重量 >= 3 克）嘅餐格入面係咩食物——**唔限於任何固定清單，任何中式、港式、西式、日式、點心、飲品、生果、零食都可以自由辨識！**
2. 如果該菜式剛好係以下常見家常菜之一，請喺 matched_catalog_id 填對應 ID；如果唔喺清單入面，請將 matched_catalog_id 留空 "" 並由你估算該食物每 100 克嘅營養成分：
   [${DishCatalog.compactPromptReference()}]
3. 長者背景：慢性病：$conditionNames；過敏／忌口：$restrictions；咀嚼困難：${if (profile.chewingIssue) "是" else "否"}；吞嚥困難：${if (profile.swallowingIssue) "是" else "否"}。
4. 請只輸出純 JSON（唔好加額外解說），格式必須完全符合：
{
  "compartments": [
    {
      "zone": "staple",
      "name_zh": "繁體中文菜名或食物名",
      "name_en": "English name",
      "matched_catalog_id": "",
      "confidence": 0.88,
      "components": ["主要食材1", "主要食材2"],
      "gi_level": "low|medium|high",
      "is_hard": false,
      "allergens": ["fish", "egg", "soy", "dairy", "gluten", "peanut", "nuts", "shellfish", "sesame 中有先填，無就 []"],
      "per_100g": {
        "kcal": 130,
        "protein_g": 8.0,
        "carbs_g": 15.0,
        "fat_g": 4.0,
        "sat_fat_g": 1.0,
        "fiber_g": 1.5,
        "sugar_g": 2.0,
        "sodium_mg": 260,
        "calcium_mg": 40,
        "iron_mg": 1.0,
        "potassium_mg": 200
      }
    }
  ],
  "ai_summary_zh": "用溫暖淺白嘅繁體中文寫 2 至 3 句，講解相片見到咩食物同埋貼合這位長者嘅飲食小貼士（不可作醫療處方）。"
}
        """.trimIndent()
    }

    /**
     * Parses the whole-plate reply. If it is not a JSON object, a single placeholder item is
     * placed in ZONE_1 with a weight of at least 10 g taken from S1, and the summary is the first
     * 360 characters of the raw text.
     */
    internal fun parseAiResponse(rawOutput: String, weights: PlateWeights, recognizerName: String): AiAnalysisOutcome {
        val json = extractJsonBlock(rawOutput)
        val parsed = runCatching { jsonParser.parseToJsonElement(json).jsonObject }.getOrNull()
        if (parsed == null) {
            val fallbackItem = MealItemRecord(
                zoneKey = PlateZone.ZONE_1.key,
                food = FoodItem(
                    id = "ai_${UUID.randomUUID().toString().take(8)}",
                    nameZh = "AI 辨識餐膳（請核對）",
                    aiDetected = true,
                    kcal = 140.0,
                    proteinG = 8.0,
                    carbsG = 16.0,
                    fatG = 4.5,
                    sodiumMg = 250.0,
                ),
                grams = max(10.0, weights.s1Grams),
                confidence = 0.6,
            )
            return AiAnalysisOutcome(
                items = listOf(fallbackItem),
                aiSummaryZh = rawOutput.trim().take(360).ifEmpty { "AI 已完成檢視，請核對以下菜式名稱與重量。" },
                rawResponse = rawOutput,
                recognizerName = recognizerName,
            )
        }

        val summary = (parsed["ai_summary_zh"]?.asStringOrNull() ?: "").ifBlank { "已完成本地 AI 影像分析，請確認各餐格的菜式名稱與重量。" }
        // A missing or non-array compartments field yields no items but still returns the summary.
        val compartments = parsed["compartments"] as? JsonArray ?: JsonArray(emptyList())

        val items = mutableListOf<MealItemRecord>()
        val usedZones = linkedSetOf<String>()
        compartments.forEachIndexed { index, elem ->
            val comp = elem as? JsonObject ?: return@forEachIndexed
            // A compartment without a zone falls back to the key of the PlateZone entry at the
            // same position, then to "staple".
            val zoneRaw = comp["zone"]?.asStringOrNull() ?: PlateZone.entries.getOrNull(index)?.key ?: "staple"
            val zone = PlateZone.fromKey(zoneRaw)
            // The first compartment for a zone wins and later duplicates are skipped. A zone is
            // marked used before the weight check, so a skipped light zone still blocks
            // duplicates.
            if (!usedZones.add(zone.key)) return@forEachIndexed

            val grams = weights.gramsFor(zone)
            // Food the model describes in a zone weighing under 3 g is discarded.
            if (grams < 3.0) return@forEachIndexed

            val nameZh = comp["name_zh"]?.asStringOrNull()?.trim().orEmpty()
            val nameEn = comp["name_en"]?.asStringOrNull()?.trim().orEmpty()
            val matchedId = comp["matched_catalog_id"]?.asStringOrNull()?.trim()
            val confidence = comp["confidence"]?.asDoubleOrNull()?.coerceIn(0.1, 0.99) ?: 0.8

            val catalogHit = DishCatalog.findMatch(matchedId, nameZh)
            val food = if (catalogHit != null) {
                catalogHit
            } else {
                val per100 = comp["per_100g"] as? JsonObject
                val components = (comp["components"] as? JsonArray)
                    ?.mapNotNull { it.asStringOrNull()?.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()
                val allergens = (comp["allergens"] as? JsonArray)
                    ?.mapNotNull { it.asStringOrNull()?.trim()?.lowercase() }
                    ?.filter { it in DishCatalog.allergenLabels.keys }
                    ?: emptyList()
                val gi = comp["gi_level"]?.asStringOrNull()?.lowercase()
                    ?.takeIf { it in setOf("low", "medium", "high") }
                    ?: "medium"

                FoodItem(
                    id = "ai_${UUID.randomUUID().toString().take(8)}",
                    nameZh = nameZh.ifBlank { "${zone.labelZh}食物" },
                    nameEn = nameEn,
                    aiDetected = true,
                    defaultZone = zone.key,
                    kcal = (per100?.get("kcal")?.asDoubleOrNull() ?: 135.0).coerceIn(0.0, 900.0),
                    proteinG = (per100?.get("protein_g")?.asDoubleOrNull() ?: 7.0).coerceIn(0.0, 100.0),
                    carbsG = (per100?.get("carbs_g")?.asDoubleOrNull() ?: 15.0).coerceIn(0.0, 100.0),
                    fatG = (per100?.get("fat_g")?.asDoubleOrNull() ?: 5.0).coerceIn(0.0, 100.0),
                    satFatG = (per100?.get("sat_fat_g")?.asDoubleOrNull() ?: 1.5).coerceIn(0.0, 100.0),
                    fiberG = (per100?.get("fiber_g")?.asDoubleOrNull() ?: 1.5).coerceIn(0.0, 100.0),
                    sugarG = (per100?.get("sugar_g")?.asDoubleOrNull() ?: 2.0).coerceIn(0.0, 100.0),
                    sodiumMg = (per100?.get("sodium_mg")?.asDoubleOrNull() ?: 280.0).coerceIn(0.0, 5000.0),
                    calciumMg = (per100?.get("calcium_mg")?.asDoubleOrNull() ?: 35.0).coerceIn(0.0, 2000.0),
                    ironMg = (per100?.get("iron_mg")?.asDoubleOrNull() ?: 1.0).coerceIn(0.0, 100.0),
                    potassiumMg = (per100?.get("potassium_mg")?.asDoubleOrNull() ?: 200.0).coerceIn(0.0, 3000.0),
                    giLevel = gi,
                    isHardFood = comp["is_hard"]?.asBooleanOrNull() ?: false,
                    allergens = allergens,
                    components = components,
                )
            }

            // The weight comes from the sensor, rounded to one decimal place like in the zone
            // path.
            items += MealItemRecord(zone.key, food, (grams * 10.0).roundToInt() / 10.0, confidence, false)
        }

        return AiAnalysisOutcome(items, summary, rawOutput, recognizerName)
    }

    // Strips Markdown code fences and keeps the outermost JSON object.
    private fun extractJsonBlock(raw: String): String {
        var cleaned = raw.trim()
            .removePrefix("```json")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        // For input like "Result: {\"a\":1} done", this keeps {"a":1}. Without a matching brace
        // pair, the text is returned as is, so parsing fails and the caller's fallback is used.
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        if (start >= 0 && end > start) cleaned = cleaned.substring(start, end + 1)
        return cleaned
    }

    /**
     * These return null for arrays, objects and JSON null. doubleOrNull and booleanOrNull also
     * read quoted content such as "0.9" or "true".
     */
    private fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
    private fun JsonElement.asDoubleOrNull(): Double? = (this as? JsonPrimitive)?.doubleOrNull
    private fun JsonElement.asBooleanOrNull(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull

    /**
     * Pure bitmap transforms that need no model or instance state.
     */
    companion object {
        /**
         * Rotates first, then crops a centred window scaled by 1/zoom and shifts it by pan. For
         * example, with 1000×800, zoom 2 and pan 0, the crop is 500×400 and the maximum shift is
         * 250, so left is 250, which is centred. With panX 1, left is 500 at the right edge; with
         * panX -1, left is 0.
         */
        fun applyCameraTransform(source: Bitmap, view: CameraViewConfig): Bitmap {
            val cfg = view.normalized()

            val rotated = if (cfg.rotationDeg != 0) {
                val matrix = Matrix().apply { postRotate(cfg.rotationDeg.toFloat()) }
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            } else {
                source
            }

            // Zoom at or below 1.01 is treated as no zoom, so the rotated image is returned
            // uncropped.
            if (cfg.zoom <= 1.01f) return rotated

            val cropWidth = (rotated.width / cfg.zoom).roundToInt().coerceIn(2, rotated.width)
            val cropHeight = (rotated.height / cfg.zoom).roundToInt().coerceIn(2, rotated.height)

            // Pan in [-1, 1] moves the zoomed window from the centre toward either edge.
            val maxShiftX = (rotated.width - cropWidth) / 2f
            val maxShiftY = (rotated.height - cropHeight) / 2f
            val left = (cfg.panX * maxShiftX + maxShiftX).roundToInt()
                .coerceIn(0, max(0, rotated.width - cropWidth))
            val top = (cfg.panY * maxShiftY + maxShiftY).roundToInt()
                .coerceIn(0, max(0, rotated.height - cropHeight))

            return Bitmap.createBitmap(rotated, left, top, cropWidth, cropHeight)
        }

        /**
         * Maps ROI fractions to pixels. left and top are clamped so at least a small margin
         * remains, and width and height are clamped to fit inside the source. For example, on
         * 1000×800 with left 0.5, right 0.9, top 0 and bottom 0.5, the crop is left 500, top 0,
         * 400×400.
         */
        fun cropZoneBitmap(source: Bitmap, roi: ZoneRoi): Bitmap {
            val norm = roi.normalized()
            val left = (norm.left * source.width).roundToInt().coerceIn(0, max(0, source.width - 2))
            val top = (norm.top * source.height).roundToInt().coerceIn(0, max(0, source.height - 2))
            val width = ((norm.right - norm.left) * source.width).roundToInt()
                .coerceIn(1, max(1, source.width - left))
            val height = ((norm.bottom - norm.top) * source.height).roundToInt()
                .coerceIn(1, max(1, source.height - top))
            return Bitmap.createBitmap(source, left, top, width, height)
        }
    }
}
