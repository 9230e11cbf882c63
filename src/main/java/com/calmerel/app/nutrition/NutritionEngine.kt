/*
 * Turns a health profile and the foods on a plate into daily targets, nutrient totals,
 * severity-sorted alerts, a 0-100 score, a traffic light, progress rows and spoken summaries, and
 * builds a three-meal daily plan from the dish catalog. analyseMeal runs target calculation,
 * summing, alert rules, scoring and the traffic light in that order. generateDailyMealPlan filters
 * the catalog with per-dish safety rules, ranks candidate pools by suitability, and has buildMeal
 * pick and analyse each meal. The object holds no mutable state; one usedIds set, passed through a
 * single plan build, keeps the three meals from repeating dishes.
 */
package com.calmerel.app.nutrition

import com.calmerel.app.data.AlertSeverity
import com.calmerel.app.data.AppetiteAssessment
import com.calmerel.app.data.DailyMealPlan
import com.calmerel.app.data.DailyTargets
import com.calmerel.app.data.DietaryRestriction
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.FoodItem
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.MealAnalysis
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.data.NutrientProgressRow
import com.calmerel.app.data.NutrientTotals
import com.calmerel.app.data.NutritionAlert
import com.calmerel.app.data.PlateZone
import com.calmerel.app.data.RecommendedPlateMeal
import com.calmerel.app.data.TrafficLight
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Meal analysis engine: daily targets + per-zone intake + dynamic traffic-light
 * health alerts + meal scoring + text-to-speech summary.
 *
 * Target calculation uses Mifflin-St Jeor BMR with condition-specific
 * adjustments (e.g. sarcopenia → ↑ protein).
 */
object NutritionEngine {

    // ── Sodium (mg) thresholds ─────────────────────────────────────────────
    private const val SODIUM_DAILY_MAX_MG = 2000
    /**
     * Softer per-meal sodium line, checked only for CKD profiles; the hypertension and general
     * sodium alerts use SODIUM_MEAL_RED_MG instead.
     */
    private const val SODIUM_MEAL_WARNING_MG = 600.0   // per-meal soft limit
    /**
     * Per-meal sodium ceiling shared by the hypertension and general sodium alerts, the fixed
     * target of the sodium progress row and the low-sodium next-meal tip, so changing it moves all
     * four together.
     */
    private const val SODIUM_MEAL_RED_MG = 800.0       // per-meal hard limit

    // ── Carbohydrate (g) per meal ──────────────────────────────────────────
    private const val DIABETES_CARBS_MEAL_RED_G = 60.0

    // ── Per-meal hints ──────────────────────────────────────────────────────
    private const val CALCIUM_MEAL_HINT_MG = 300.0
    /**
     * A meal under this many grams of protein triggers the low_protein alert and the protein
     * next-meal tip; the alert's severity depends on sarcopenia or underweight.
     */
    private const val LOW_PROTEIN_MEAL_G = 20.0
    /**
     * Grams of saturated fat per meal above which profiles with the "heart" condition get a
     * WARNING.
     */
    private const val HEART_SAT_FAT_MEAL_WARNING_G = 10.0

    // ── CKD potassium warning (mg) ─────────────────────────────────────────
    private const val CKD_POTASSIUM_MEAL_WARNING_MG = 1000.0

    /**
     * Daily fiber and calcium targets are the same for every profile; only energy, protein,
     * saturated fat and sugar depend on the profile.
     */
    private const val FIBER_DAILY_G = 25.0
    /**
     * Scaled by the meal share, this also sets the calcium progress-row target and the calcium
     * scoring target.
     */
    private const val CALCIUM_DAILY_MG = 1000

    // ── Allergen aliases: user-typed text OR allergen code → allergen codes to veto ──
    private val allergenAliases: Map<String, Set<String>> = mapOf(
        "花生" to setOf("peanut"), "peanut" to setOf("peanut"),
        "果仁" to setOf("nuts"), "堅果" to setOf("nuts"), "合桃" to setOf("nuts"),
        "核桃" to setOf("nuts"), "杏仁" to setOf("nuts"), "nuts" to setOf("nuts"),
        "芝麻" to setOf("sesame"), "sesame" to setOf("sesame"),
        "魚" to setOf("fish"), "魚類" to setOf("fish"), "fish" to setOf("fish"),
        "海鮮" to setOf("fish", "shellfish"), "seafood" to setOf("fish", "shellfish"),
        "蝦" to setOf("shellfish"), "蟹" to setOf("shellfish"), "甲殼" to setOf("shellfish"),
        "shellfish" to setOf("shellfish"),
        "蛋" to setOf("egg"), "雞蛋" to setOf("egg"), "egg" to setOf("egg"),
        "大豆" to setOf("soy"), "黃豆" to setOf("soy"), "豆類" to setOf("soy"), "soy" to setOf("soy"),
        "奶" to setOf("dairy"), "牛奶" to setOf("dairy"), "乳製品" to setOf("dairy"), "dairy" to setOf("dairy"),
        "麩質" to setOf("gluten"), "小麥" to setOf("gluten"), "gluten" to setOf("gluten"), "wheat" to setOf("gluten"),
    )

    /** Daily targets for a profile. */
    fun calculateDailyTargets(profile: HealthProfile): DailyTargets {
        // Inputs are clamped before use: age to 18-120, height to at least 100 cm, weight to at
        // least 25 kg, so out-of-range profile values stay within these bounds in every formula
        // below.
        val age = profile.age.coerceIn(18, 120)
        val heightCm = max(100.0, profile.heightCm)
        val weightKg = max(25.0, profile.weightKg)
        val activityFactor = when (profile.activityLevel) {
            "moderate" -> 1.45
            "high" -> 1.65
            else -> 1.25
        }
        // Mifflin-St Jeor: the sexes differ only in the constant, +5 for "male" and -161 for any
        // other value. Example: 70 kg, 160 cm, age 75, not male gives 700 + 1000 - 375 - 161 =
        // 1164 kcal.
        val bmr = if (profile.sex == "male") {
            (10.0 * weightKg) + (6.25 * heightCm) - (5.0 * age) + 5.0
        } else {
            (10.0 * weightKg) + (6.25 * heightCm) - (5.0 * age) - 161.0
        }
        // Energy is BMR times the activity factor, floored at 1200 kcal. Continuing the example
        // with the default factor 1.25: 1164 × 1.25 = 1455 kcal, above the floor, so 1455 is used.
        val energy = max(1200.0, bmr * activityFactor)

        // Protein: activity-based factor, +0.1 for sarcopenia, -0.1 for CKD, kept within 1.0-1.2 g/kg
        val conditionSet = profile.conditions.toSet()
        // Any activity level other than "moderate" or "high" gets the base 1.0 g/kg, matching the
        // else branch of the energy factor.
        var proteinFactor = when (profile.activityLevel) {
            "moderate" -> 1.1
            "high" -> 1.2
            else -> 1.0
        }
        // Both adjustments may apply; with sarcopenia and CKD together they cancel out.
        if (conditionSet.contains("sarcopenia")) proteinFactor += 0.1
        if (conditionSet.contains("ckd")) proteinFactor -= 0.1
        // The clamp caps sarcopenia at high activity (1.3 becomes 1.2), lifts CKD at low activity
        // (0.9 becomes 1.0), and also trims floating drift such as 1.1 + 0.1 = 1.2000000000000002
        // back to exactly 1.2.
        proteinFactor = proteinFactor.coerceIn(1.0, 1.2)
        // Rounded to one decimal by multiplying by 10, rounding and dividing back. Example: the
        // clamped 70 kg × 1.1 (sarcopenia, low activity) gives 77.0 g.
        val protein = ((weightKg * proteinFactor) * 10).roundToInt() / 10.0

        // Saturated fat and sugar caps are each 10% of energy, converted at 9 kcal/g and 4 kcal/g.
        // For 1455 kcal: 145.5 / 9 = 16.17 gives 16.2 g, and 145.5 / 4 = 36.375 gives 36.4 g.
        // scoreMeal and the progress rows take a third of these per meal.
        val satFatMax = ((energy * 0.10 / 9.0) * 10).roundToInt() / 10.0
        val sugarMax = ((energy * 0.10 / 4.0) * 10).roundToInt() / 10.0

        // energyKcal is stored rounded to a whole number, while satFatMax and sugarMax above were
        // computed from the unrounded energy.
        return DailyTargets(
            energyKcal = energy.roundToInt(),
            proteinG = protein,
            proteinGPerKg = proteinFactor,
            sodiumMg = SODIUM_DAILY_MAX_MG,
            calciumMg = CALCIUM_DAILY_MG,
            fiberG = FIBER_DAILY_G,
            satFatMaxG = satFatMax,
            sugarMaxG = sugarMax
        )
    }

    /**
     * Scales a food's nutrient values by grams / 100, so FoodItem fields are read as amounts per
     * 100 g. Example: 150 g of a food with 4 g protein per 100 g gives 6.0 g. Negative grams are
     * treated as 0, so they contribute nothing instead of subtracting nutrients.
     */
    fun scaleFood(food: FoodItem, grams: Double): NutrientTotals {
        val safeG = max(0.0, grams)
        val f = safeG / 100.0
        return NutrientTotals(
            kcal = food.kcal * f,
            proteinG = food.proteinG * f,
            carbsG = food.carbsG * f,
            fatG = food.fatG * f,
            satFatG = food.satFatG * f,
            fiberG = food.fiberG * f,
            sugarG = food.sugarG * f,
            sodiumMg = food.sodiumMg * f,
            calciumMg = food.calciumMg * f,
            ironMg = food.ironMg * f,
            potassiumMg = food.potassiumMg * f,
            vitaminAUg = food.vitaminAUg * f,
            vitaminCMg = food.vitaminCMg * f,
            vitaminDUg = food.vitaminDUg * f,
            vitaminEMg = food.vitaminEMg * f,
            vitaminB1Mg = food.vitaminB1Mg * f,
            vitaminB2Mg = food.vitaminB2Mg * f,
            vitaminB12Ug = food.vitaminB12Ug * f,
            folateUg = food.folateUg * f,
            magnesiumMg = food.magnesiumMg * f,
            zincMg = food.zincMg * f,
            phosphorusMg = food.phosphorusMg * f
        )
    }

    /**
     * Adds the scaled nutrients of every item, starting from NutrientTotals() built with no
     * arguments; an empty list returns that starting value. Every field is listed by hand here and
     * in scaleFood, so a nutrient added to NutrientTotals must be added to both or it will keep
     * its starting value.
     */
    fun sumTotals(items: List<MealItemRecord>): NutrientTotals {
        var acc = NutrientTotals()
        items.forEach { item ->
            val s = scaleFood(item.food, item.grams)
            acc = NutrientTotals(
                kcal = acc.kcal + s.kcal,
                proteinG = acc.proteinG + s.proteinG,
                carbsG = acc.carbsG + s.carbsG,
                fatG = acc.fatG + s.fatG,
                satFatG = acc.satFatG + s.satFatG,
                fiberG = acc.fiberG + s.fiberG,
                sugarG = acc.sugarG + s.sugarG,
                sodiumMg = acc.sodiumMg + s.sodiumMg,
                calciumMg = acc.calciumMg + s.calciumMg,
                ironMg = acc.ironMg + s.ironMg,
                potassiumMg = acc.potassiumMg + s.potassiumMg,
                vitaminAUg = acc.vitaminAUg + s.vitaminAUg,
                vitaminCMg = acc.vitaminCMg + s.vitaminCMg,
                vitaminDUg = acc.vitaminDUg + s.vitaminDUg,
                vitaminEMg = acc.vitaminEMg + s.vitaminEMg,
                vitaminB1Mg = acc.vitaminB1Mg + s.vitaminB1Mg,
                vitaminB2Mg = acc.vitaminB2Mg + s.vitaminB2Mg,
                vitaminB12Ug = acc.vitaminB12Ug + s.vitaminB12Ug,
                folateUg = acc.folateUg + s.folateUg,
                magnesiumMg = acc.magnesiumMg + s.magnesiumMg,
                zincMg = acc.zincMg + s.zincMg,
                phosphorusMg = acc.phosphorusMg + s.phosphorusMg
            )
        }
        return acc
    }

    // ── Dynamic rules engine ────────────────────────────────────────────────

    /**
     * Whether a food violates a user allergy/dislike [DietaryRestriction].
     * Text-matches the restriction against the food's Chinese/English name AND its
     * ingredient [FoodItem.components] (a user typing "茄子" will match a 魚香茄子
     * even if the catalog never tagged the allergen), plus [FoodItem.allergens]
     * codes via [allergenAliases] and their preset Chinese/English labels.
     */
    private fun restrictionMatchesFood(restriction: DietaryRestriction, food: FoodItem): Boolean {
        // The restriction text is trimmed and lowercased once; every later check looks for pieces
        // of this text, so English matching ignores case.
        val needle = restriction.name.trim().lowercase()
        // A blank restriction matches nothing; without this guard the empty needle would be
        // contained in every name and veto every food.
        if (needle.isEmpty()) return false
        // Text match against name + ingredient components (user-typed allergens).
        val hay = (food.nameZh + " " + food.nameEn + " " +
            food.components.joinToString(" ")).lowercase()
        // First check: the typed text appears anywhere in the Chinese name, English name or any
        // component, so a restriction "tofu" matches any dish listing tofu as a component.
        if (hay.contains(needle)) return true
        // Map the typed text to canonical allergen codes via aliases.
        val wantedCodes = mutableSetOf<String>()
        // Second check: every alias that occurs inside the typed text adds its codes, so longer
        // phrases still work and several aliases can fire at once. Example: "shellfish" contains
        // both the "shellfish" and "fish" aliases, so it vetoes dishes tagged fish as well as
        // shellfish.
        for ((alias, codes) in allergenAliases) {
            if (needle.contains(alias.lowercase())) wantedCodes += codes
        }
        // Matches if any collected code is among the food's allergen codes.
        if (wantedCodes.any { it in food.allergens }) return true
        // Match the preset's Chinese/English allergen label against the food's codes.
        for (code in food.allergens) {
            // Third check: the catalog's display labels for each of the food's allergen codes are
            // looked up; a missing label becomes empty and is skipped. The Chinese label is
            // compared as-is, the English one lowercased to match the needle.
            val zh = DishCatalog.allergenLabels[code].orEmpty()
            val en = DishCatalog.allergenLabelsEn[code].orEmpty().lowercase()
            // Direction matters: the typed text must contain the label, not the other way round,
            // so a restriction longer than the label still matches.
            if (zh.isNotEmpty() && needle.contains(zh)) return true
            if (en.isNotEmpty() && needle.contains(en)) return true
        }
        return false
    }

    /** Evaluate nutrition alerts for a meal given the elder's health profile. */
    fun evaluateMealAlerts(
        totals: NutrientTotals,
        items: List<MealItemRecord>,
        profile: HealthProfile,
        isEn: Boolean = false
    ): List<NutritionAlert> {
        // Alerts are collected in rule order and sorted only at the end, so the order of the
        // blocks below matters only among alerts of equal severity, where the stable sort keeps
        // rule order.
        val alerts = mutableListOf<NutritionAlert>()
        val conditions = profile.conditions.toSet()
        // Separator for joined food lists: comma and space in English, a Chinese list separator
        // otherwise.
        val sep = if (isEn) ", " else "、"

        // Collect which foods match user allergy/dislike restrictions (name + components +
        // allergen codes). Deduplicated.
        val allergyHits = linkedSetOf<String>()
        // Insertion-ordered sets keep hits in meal order and drop repeats, so the same dish on two
        // zones hitting the same restriction is listed once.
        val avoidanceHits = linkedSetOf<String>()
        // Every item is checked against every restriction; one dish can yield several hits, one
        // per matching restriction, each labelled with that restriction's name.
        items.forEach { mealItem ->
            profile.restrictions.forEach { r ->
                if (restrictionMatchesFood(r, mealItem.food)) {
                    val hit = if (isEn) "${mealItem.food.displayName(true)} (${r.name})"
                              else "${mealItem.food.nameZh}（${r.name}）"
                    // Only kind "allergy" counts as an allergy; every other kind, including
                    // unknown values, goes to the avoidance list.
                    if (r.kind == "allergy") allergyHits += hit
                    else avoidanceHits += hit
                }
            }
        }
        // All allergy hits collapse into a single CRITICAL alert, which makes trafficLight return
        // RED.
        if (allergyHits.isNotEmpty()) {
            alerts += NutritionAlert(
                severity = AlertSeverity.CRITICAL,
                code = "allergy_hit",
                title = if (isEn) "Allergy Alert: Do Not Eat" else "過敏警示：請勿食用",
                message = if (isEn) "Detected possible allergens from your profile: ${allergyHits.joinToString(sep)}. Please stop eating immediately and contact a caregiver."
                          else "辨識到可能含有你列明的過敏原：${allergyHits.joinToString(sep)}。請立即停止食用並聯絡照顧者。",
                advice = if (isEn) "If consumed and symptoms like breathing difficulty or lip swelling appear, call 999 immediately."
                      else "如已誤食並出現呼吸困難、嘴唇腫脹等情況，請立即致電 999。"
            )
        }
        // Avoidance hits collapse into one WARNING, which keeps the light from being green.
        if (avoidanceHits.isNotEmpty()) {
            alerts += NutritionAlert(
                severity = AlertSeverity.WARNING,
                code = "avoidance_hit",
                title = if (isEn) "Contains Avoided Ingredient" else "含有你選擇避免的食材",
                message = if (isEn) "This meal contains: ${avoidanceHits.joinToString(sep)}."
                          else "這一餐包含：${avoidanceHits.joinToString(sep)}。",
                advice = if (isEn) "Consider swapping for an alternative dish with your caregiver."
                      else "如屬宗教或個人選擇，可與照顧者商量替代食物。"
            )
        }

        // Hypertension: dynamic sodium threshold with condition-aware messaging
        if (conditions.contains("hypertension") && totals.sodiumMg > SODIUM_MEAL_RED_MG) {
            // Hypertension profiles get a CRITICAL alert above 800 mg; the else-if below gives
            // everyone else a WARNING under the same code, so at most one hypertension_sodium
            // alert is raised. Example: 850 mg without hypertension gives the WARNING; exactly 800
            // mg gives neither.
            alerts += NutritionAlert(
                severity = AlertSeverity.CRITICAL,
                code = "hypertension_sodium",
                title = if (isEn) "Hypertension: High Sodium Meal" else "高血壓：這一餐鈉含量偏高",
                message = if (isEn) "Sodium is about ${totals.sodiumMg.roundToInt()} mg, exceeding the single-meal limit of ${SODIUM_MEAL_RED_MG.roundToInt()} mg."
                          else "這一餐的鈉約有 ${totals.sodiumMg.roundToInt()} 毫克，高於單餐上限 ${SODIUM_MEAL_RED_MG.roundToInt()} 毫克。",
                advice = if (isEn) "Use low-sodium sauces, ginger, scallion, or herbs next meal, and avoid salted fish or preserved meats."
                      else "下一餐改用少鹽醬汁、蔥薑蒜或香草調味，避免鹹魚、醃菜及加工肉。"
            )
        } else if (totals.sodiumMg > SODIUM_MEAL_RED_MG) {
            alerts += NutritionAlert(
                severity = AlertSeverity.WARNING,
                code = "hypertension_sodium",
                title = if (isEn) "High Sodium in This Meal" else "這一餐鈉含量偏高",
                message = if (isEn) "Sodium is about ${totals.sodiumMg.roundToInt()} mg; keep daily intake under $SODIUM_DAILY_MAX_MG mg."
                          else "這一餐的鈉約有 ${totals.sodiumMg.roundToInt()} 毫克，建議全日控制在 $SODIUM_DAILY_MAX_MG 毫克以內。",
                advice = if (isEn) "Use less soy sauce, salt, and processed foods next meal."
                      else "下一餐減少豉油、鹽及加工食品。"
            )
        }

        // Diabetes: carbohydrates + sugar + high-GI foods
        if (conditions.contains("diabetes")) {
            // The three diabetes rules are independent, so one meal can raise carbs, high-GI and
            // sugar alerts together. Carbs strictly above 60 g are CRITICAL.
            if (totals.carbsG > DIABETES_CARBS_MEAL_RED_G) {
                alerts += NutritionAlert(
                    severity = AlertSeverity.CRITICAL,
                    code = "diabetes_carbs",
                    title = if (isEn) "Diabetes: Excess Carbohydrates" else "糖尿病：碳水化合物超標",
                    message = if (isEn) "Carbs are about ${totals.carbsG.roundToInt()} g, above the single-meal target of ${DIABETES_CARBS_MEAL_RED_G.roundToInt()} g."
                              else "這一餐碳水約 ${totals.carbsG.roundToInt()} 克，高於建議單餐上限 ${DIABETES_CARBS_MEAL_RED_G.roundToInt()} 克。",
                    advice = if (isEn) "Swap part of white rice for brown rice or reduce portion, and eat vegetables and protein first."
                          else "把部分白飯改為糙米或減少份量，並先吃蔬菜和蛋白質。"
                )
            }
            // Names of items with giLevel "high", deduplicated so a repeated dish is listed once;
            // display names follow isEn.
            val offendingGi = items.filter { it.food.giLevel == "high" }.map { it.food.displayName(isEn) }.distinct()
            if (offendingGi.isNotEmpty()) {
                alerts += NutritionAlert(
                    severity = AlertSeverity.WARNING,
                    code = "diabetes_high_gi",
                    title = if (isEn) "Diabetes: High-GI Food Detected" else "糖尿病：含高升糖指數食物",
                    message = if (isEn) "High-GI items in this meal: ${offendingGi.joinToString(sep)}."
                              else "這一餐有高 GI 食物：${offendingGi.joinToString(sep)}。",
                    advice = if (isEn) "Keep portion moderate, pair with vegetables and protein, and avoid sugary drinks."
                          else "可減小份量，配搭蔬菜及蛋白質，並避免同時飲用含糖飲品。"
                )
            }
            // The 20 g sugar line is set here rather than among the constants above.
            if (totals.sugarG > 20) {
                alerts += NutritionAlert(
                    severity = AlertSeverity.WARNING,
                    code = "diabetes_sugar",
                    title = if (isEn) "Diabetes: High Sugar Content" else "糖尿病：糖分偏高",
                    message = if (isEn) "Sugar is about ${"%.1f".format(totals.sugarG)} g. Watch out for desserts and sweet drinks."
                              else "這一餐的糖分約 ${"%.1f".format(totals.sugarG)} 克，請留意甜品及含糖飲品。",
                    advice = if (isEn) "Choose fresh fruit over desserts, and drink unsweetened tea or water."
                          else "以水果取代甜品，飲品選無糖茶或水。"
                )
            }
        }

        // Osteoporosis: low calcium
        if (conditions.contains("osteoporosis") && totals.calciumMg < CALCIUM_MEAL_HINT_MG) {
            // Fires when calcium is below 300 mg; it is only INFO, so it never changes the traffic
            // light by itself.
            alerts += NutritionAlert(
                severity = AlertSeverity.INFO,
                code = "osteoporosis_calcium",
                title = if (isEn) "Osteoporosis: Low Calcium" else "骨質疏鬆：這一餐鈣不足",
                message = if (isEn) "Calcium is about ${totals.calciumMg.roundToInt()} mg, below the meal suggestion of ${CALCIUM_MEAL_HINT_MG.roundToInt()} mg."
                          else "這一餐的鈣約 ${totals.calciumMg.roundToInt()} 毫克，未達單餐提示值 ${CALCIUM_MEAL_HINT_MG.roundToInt()} 毫克。",
                advice = if (isEn) "Add tofu, low-fat milk, yogurt, sardines, or dark leafy greens."
                      else "可加入豆腐、低脂奶、乳酪、沙丁魚或深綠葉菜。"
            )
        }

        // Sarcopenia / underweight: insufficient protein.
        // Sarcopenia or BMI < 18.5 raises the low-protein prompt to a WARNING; otherwise it is INFO.
        val heightM = profile.heightCm / 100.0
        // BMI uses the raw profile height and weight, not the clamped values from
        // calculateDailyTargets; the height check avoids dividing by zero. Example: 45 kg at 160
        // cm gives 45 / 2.56 ≈ 17.6, which counts as underweight.
        val underweight = heightM > 0.0 && profile.weightKg / (heightM * heightM) < 18.5
        // This check applies to every profile, not only sarcopenia ones.
        if (totals.proteinG < LOW_PROTEIN_MEAL_G) {
            // The severity also picks between the two titles below, so the WARNING wording appears
            // only with sarcopenia or underweight.
            val sev = if (conditions.contains("sarcopenia") || underweight) AlertSeverity.WARNING else AlertSeverity.INFO
            alerts += NutritionAlert(
                severity = sev,
                code = "low_protein",
                title = if (isEn) (if (sev == AlertSeverity.WARNING) "Low Protein: Sarcopenia / Underweight Alert" else "Slightly Low Protein") else (if (sev == AlertSeverity.WARNING) "蛋白質不足：肌少症／體重過輕需要留意" else "這一餐蛋白質偏少"),
                message = if (isEn) "Protein is about ${"%.1f".format(totals.proteinG)} g, below the ${LOW_PROTEIN_MEAL_G.roundToInt()} g meal target."
                          else "這一餐蛋白質約 ${"%.1f".format(totals.proteinG)} 克，低於每餐提示值 ${LOW_PROTEIN_MEAL_G.roundToInt()} 克。",
                advice = if (isEn) "Add a serving of fish, egg, tofu, or lean meat next meal; choose steamed egg or soft tofu if swallowing is difficult."
                      else "下一餐加入一份魚、蛋、豆腐或瘦肉；如吞嚥困難，可選蒸蛋、豆腐或魚蓉。"
            )
        }

        // Heart disease: saturated fat
        if (conditions.contains("heart") && totals.satFatG > HEART_SAT_FAT_MEAL_WARNING_G) {
            // Only for profiles with the "heart" condition and saturated fat strictly above 10 g.
            alerts += NutritionAlert(
                severity = AlertSeverity.WARNING,
                code = "heart_sat_fat",
                title = if (isEn) "Heart Disease: High Saturated Fat" else "心臟病：飽和脂肪偏高",
                message = if (isEn) "Saturated fat is about ${"%.1f".format(totals.satFatG)} g. Limit fatty cuts, fried dishes, and pastries."
                          else "這一餐飽和脂肪約 ${"%.1f".format(totals.satFatG)} 克，建議減少肥肉、炸物及烘焙食品。",
                advice = if (isEn) "Prefer steaming, boiling, or baking with plant oils instead of animal fats."
                      else "改選蒸、灼、焗的烹調方法，並以植物油取代動物脂肪。"
            )
        }

        // CKD: potassium + sodium
        if (conditions.contains("ckd")) {
            // The CKD potassium and sodium checks are independent. The sodium one uses the 600 mg
            // line, so a CKD plus hypertension meal with 900 mg sodium gets both the CRITICAL
            // hypertension alert and this WARNING.
            if (totals.potassiumMg > CKD_POTASSIUM_MEAL_WARNING_MG) {
                alerts += NutritionAlert(
                    severity = AlertSeverity.WARNING,
                    code = "ckd_potassium",
                    title = if (isEn) "CKD: High Potassium" else "慢性腎病：鉀含量偏高",
                    message = if (isEn) "Potassium is about ${totals.potassiumMg.roundToInt()} mg. Follow medical guidance on fruit and vegetable choices."
                              else "這一餐鉀約 ${totals.potassiumMg.roundToInt()} 毫克，建議按醫護指示控制蔬果選擇。",
                    advice = if (isEn) "Cut and blanch vegetables before cooking, and avoid vegetable broth or high-potassium juices."
                          else "蔬菜可先切細並用水焯，避免飲用菜湯及高鉀果汁。"
                )
            }
            if (totals.sodiumMg > SODIUM_MEAL_WARNING_MG) {
                alerts += NutritionAlert(
                    severity = AlertSeverity.WARNING,
                    code = "ckd_sodium",
                    title = if (isEn) "CKD: Watch Sodium Intake" else "慢性腎病：留意鈉攝入",
                    message = if (isEn) "Sodium is about ${totals.sodiumMg.roundToInt()} mg. Reduce salt and processed foods."
                              else "這一餐鈉約 ${totals.sodiumMg.roundToInt()} 毫克，請減少鹽及加工食品。",
                    advice = if (isEn) "Follow clinical advice to control sodium, potassium, and phosphorus intake."
                          else "遵照醫護指示控制鈉、鉀及磷的攝入。"
                )
            }
        }

        // ── Chewing & swallowing safety ─────────────────────────────────────
        // Flag meals that contain a "hard" food while the elder has dysphagia
        // or chewing difficulty.
        val offendingHard = items.filter { it.food.isHard() }.map { it.food.displayName(isEn) }.distinct()
        // Hard-food alerts need a hard item and a chewing or swallowing flag; with neither flag
        // the when matches no branch and nothing is added.
        if (offendingHard.isNotEmpty()) {
            val foodsList = offendingHard.joinToString(sep)
            when {
                // Swallowing is tested first, so when both flags are set only the CRITICAL
                // swallowing alert is raised.
                profile.swallowingIssue -> {
                    alerts += NutritionAlert(
                        severity = AlertSeverity.CRITICAL,
                        code = "swallowing_hard_food",
                        title = if (isEn) "Swallowing Safety: Hard Texture Detected" else "吞嚥困難：發現較硬食物",
                        message = if (isEn) "Items requiring texture modification: $foodsList." else "這一餐有需要特別處理的食物：$foodsList。",
                        advice = if (isEn) "Finely chop, soften, or puree these items; sit upright and eat slowly." else "把食物切細、煮軟或打成蓉；進食時坐直、慢慢咀嚼。"
                    )
                }
                // Chewing difficulty alone gets a WARNING.
                profile.chewingIssue -> {
                    alerts += NutritionAlert(
                        severity = AlertSeverity.WARNING,
                        code = "chewing_hard_food",
                        title = if (isEn) "Chewing Difficulty: Soften Food" else "咀嚼困難：建議軟食處理",
                        message = if (isEn) "Firm or harder foods detected: $foodsList." else "這一餐有較硬的食物：$foodsList。",
                        advice = if (isEn) "Chop into smaller pieces, braise until soft, and avoid dry or bony cuts." else "可切細、煮軟、燉腍或製成軟餐，並避免乾身及有骨食物。"
                    )
                }
            }
        }

        // Stable sort by severity only: CRITICAL first, then WARNING, then INFO, with rule order
        // kept inside a level. analyseMeal takes the first alert as the headline, so this order
        // decides it.
        return alerts.sortedWith(Comparator(::compareBySeverity))
    }

    /** Sort: critical → warning → info. */
    private fun compareBySeverity(a: NutritionAlert, b: NutritionAlert): Int {
        // The when is exhaustive over AlertSeverity, so a new severity value must be given a rank
        // here before this compiles.
        fun rankOf(sev: AlertSeverity): Int = when (sev) {
            AlertSeverity.CRITICAL -> 0
            AlertSeverity.WARNING -> 1
            AlertSeverity.INFO -> 2
        }
        // Lower rank sorts first.
        return rankOf(a.severity).compareTo(rankOf(b.severity))
    }

    /** Meal score (0-100): 75-100 green, 55-74 amber, <55 red. */
    private fun clamp01(v: Double): Double = max(0.0, min(1.0, v))

    /**
     * Points for nutrients where more is better: a linear share of the weight up to the target,
     * capped at full weight. Example: 18 g protein against a 24 g target with weight 30 gives 30 ×
     * 0.75 = 22.5. A zero or negative target awards full weight.
     */
    private fun positivePoints(value: Double, target: Double, weight: Double): Double {
        if (target <= 0.0) return weight
        return weight * clamp01(value / target)
    }

    /**
     * Points for nutrients to limit: full weight at or below fullAt, zero at or above zeroAt,
     * linear between. Example: sodium 1200 mg with fullAt 800, zeroAt 1600 and weight 20 gives 20
     * × 400 / 800 = 10.
     */
    private fun limitPoints(value: Double, fullAt: Double, zeroAt: Double, weight: Double): Double {
        // If the band is empty or inverted, scoring becomes all-or-nothing at fullAt, which also
        // avoids dividing by zero below.
        if (zeroAt <= fullAt) return if (value <= fullAt) weight else 0.0
        return weight * clamp01((zeroAt - value) / (zeroAt - fullAt))
    }

    /**
     * Sums six weighted parts: protein 30, fiber 15, calcium 15, sodium 20, saturated fat 10,
     * sugar 10, which add up to 100. Goal nutrients are measured against the daily target times
     * the meal's share; limits use their own bands.
     */
    fun scoreMeal(totals: NutrientTotals, targets: DailyTargets, mealType: MealType): Int {
        val share = mealType.share
        // Saturated fat and sugar use a flat third of the daily cap whatever the meal share. With
        // a 16.2 g cap: meal target 5.4 g, full points up to 4.32 g, zero at 13.5 g; 9 g scores 10
        // × 4.5 / 9.18 ≈ 4.9.
        val satFatMealTarget = targets.satFatMaxG / 3.0
        val sugarMealTarget = targets.sugarMaxG / 3.0

        // Sodium scores full points up to the meal's share of the daily limit (capped at 800 mg)
        // and falls to zero at 1600 mg.
        val sodiumFull = min(800.0, targets.sodiumMg * share)

        var s = 0.0
        s += positivePoints(totals.proteinG, targets.proteinG * share, 30.0) // Protein: base 30 points
        s += positivePoints(totals.fiberG, targets.fiberG * share, 15.0)      // Dietary fiber
        s += positivePoints(totals.calciumMg, targets.calciumMg * share, 15.0) // Calcium
        // The sodium full-points line is the meal's share of 2000 mg, never above 800 mg. Example:
        // a share of 0.3 gives 600 mg, so 1100 mg scores 20 × 500 / 1000 = 10.
        s += limitPoints(totals.sodiumMg, sodiumFull, 1600.0, 20.0)           // Sodium: zero points at 1600 mg; small amounts do not deduct points
        s += limitPoints(totals.satFatG, satFatMealTarget * 0.8, satFatMealTarget * 2.5, 10.0)
        s += limitPoints(totals.sugarG, sugarMealTarget * 0.8, sugarMealTarget * 2.5, 10.0)

        // Each part lies between 0 and its weight and the weights total 100, so the clamp only
        // guards the bounds after rounding.
        return s.roundToInt().coerceIn(0, 100)
    }

    /**
     * Traffic light combining score + alerts.
     * Green ≥75 with no warnings; amber 55-74 (or warning alerts); red <55 (or critical alert).
     */
    fun trafficLight(score: Int, alerts: List<NutritionAlert>): TrafficLight {
        // Any CRITICAL alert makes the light red whatever the score, and so does a score below 55.
        val red = alerts.any { it.severity == AlertSeverity.CRITICAL } || score < 55
        return when {
            red -> TrafficLight.RED
            // Green needs a score of 75 or more and no WARNING; INFO alerts do not block green.
            // Example: score 80 with one WARNING is AMBER; score 60 with no alerts is AMBER.
            score >= 75 && alerts.none { it.severity == AlertSeverity.WARNING } -> TrafficLight.GREEN
            else -> TrafficLight.AMBER
        }
    }

    /** Analyse a meal and return zone nutrients + progress + alerts + recommendations. */
    fun analyseMeal(
        items: List<MealItemRecord>,
        mealType: MealType,
        profile: HealthProfile,
        isEn: Boolean = false
    ): MealAnalysis {
        // Alerts must exist before trafficLight runs, and the sorted alert list also drives the
        // headline and spoken summary below.
        val targets = calculateDailyTargets(profile)
        val totals = sumTotals(items)
        val alerts = evaluateMealAlerts(totals, items, profile, isEn)
        val score = scoreMeal(totals, targets, mealType)
        val light = trafficLight(score, alerts)

        // The meal share scales the goal-row targets; the limit rows use fixed per-meal values
        // instead.
        val share = mealType.share
        val progress = mutableListOf<NutrientProgressRow>()
        // Rows appear in this order: four goals where more is better, then three limits.
        progress += analyseRow(if (isEn) "Calories" else "熱量", if (isEn) "kcal" else "千卡", totals.kcal, targets.energyKcal * share, isLimit = false)
        progress += analyseRow(if (isEn) "Protein" else "蛋白質", if (isEn) "g" else "克", totals.proteinG, targets.proteinG * share, isLimit = false)
        progress += analyseRow(if (isEn) "Dietary Fiber" else "膳食纖維", if (isEn) "g" else "克", totals.fiberG, targets.fiberG * share, isLimit = false)
        progress += analyseRow(if (isEn) "Calcium" else "鈣", if (isEn) "mg" else "毫克", totals.calciumMg, targets.calciumMg * share, isLimit = false)
        // The sodium row target is the fixed 800 mg alert line, not a share of the daily limit, so
        // its colour lines up with the sodium alert threshold.
        progress += analyseRow(if (isEn) "Sodium" else "鈉", if (isEn) "mg" else "毫克", totals.sodiumMg, SODIUM_MEAL_RED_MG, isLimit = true)
        // Saturated fat and sugar rows use a third of the daily cap, the same per-meal target
        // scoreMeal uses.
        progress += analyseRow(if (isEn) "Saturated Fat" else "飽和脂肪", if (isEn) "g" else "克", totals.satFatG, targets.satFatMaxG / 3.0, isLimit = true)
        progress += analyseRow(if (isEn) "Sugar" else "糖", if (isEn) "g" else "克", totals.sugarG, targets.sugarMaxG / 3.0, isLimit = true)

        // Because alerts are sorted, the headline is the title of the most severe alert; with no
        // alerts a fixed balanced-meal line is used.
        val headline = alerts.firstOrNull()?.title
            ?: (if (isEn) "This meal is well balanced" else "這一餐營養大致平均")
        // Speech reads at most two non-INFO alert messages, already ordered by severity; a meal
        // with only INFO alerts or none falls back to a no-alerts sentence.
        val summarySpeech = alerts.filter { it.severity != AlertSeverity.INFO }.take(2).joinToString(if (isEn) " " else "。") { it.message }
            .ifEmpty { if (isEn) "No special alerts." else "冇特別警示。" }
        // Spoken text: meal label, rounded calories, protein to one decimal, rounded sodium, then
        // the headline and the alert summary.
        val textToSpeech = if (isEn) {
            "${mealType.labelEn} analysis. About ${totals.kcal.roundToInt()} kilocalories, " +
                "${"%.1f".format(totals.proteinG)} grams of protein, and ${totals.sodiumMg.roundToInt()} milligrams of sodium. $headline. $summarySpeech"
        } else {
            "${mealType.labelZh}分析。這一餐約有 ${totals.kcal.roundToInt()} 千卡，" +
                "蛋白質 ${"%.1f".format(totals.proteinG)} 克，鈉 ${totals.sodiumMg.roundToInt()} 毫克。$headline。$summarySpeech"
        }

        // Next-meal tips come from the same totals and targets and are stored in
        // nextMealSuggestion in whichever language isEn selects.
        val nextSuggestion = buildNextMealSuggestion(totals, targets, profile, isEn)

        return MealAnalysis(
            totals = totals,
            alerts = alerts,
            score = score,
            light = light,
            targets = targets,
            progressRows = progress,
            leadText = headline,
            ttsText = textToSpeech,
            nextMealSuggestion = nextSuggestion
        )
    }

    /**
     * Builds one progress row. pct is value / target as a rounded percentage. Limits are green up
     * to 100%, amber up to 130%, red beyond; goals are green from 100%, amber from 75%, red below.
     * Example: sodium 960 mg against 800 gives 120%, amber; protein 18 g against 24 gives 75%,
     * amber.
     */
    private fun analyseRow(label: String, unit: String, value: Double, target: Double, isLimit: Boolean): NutrientProgressRow {
        // With a non-positive target pct is 0, which reads green for a limit row but red for a
        // goal row.
        val pct = if (target > 0.0) (value / target * 100.0).roundToInt() else 0
        val st = if (isLimit) {
            when {
                pct <= 100 -> TrafficLight.GREEN
                pct <= 130 -> TrafficLight.AMBER
                else -> TrafficLight.RED
            }
        } else {
            when {
                pct >= 100 -> TrafficLight.GREEN
                pct >= 75 -> TrafficLight.AMBER
                else -> TrafficLight.RED
            }
        }
        return NutrientProgressRow(label, unit, value, target, pct, st)
    }

    /**
     * Collects one tip per finding in fixed order: high sodium, low protein, low calcium, fiber
     * under 6 g. The praise line is added only when none apply. The texture reminder is appended
     * afterwards, so it can follow either the tips or the praise.
     */
    private fun buildNextMealSuggestion(
        totals: NutrientTotals,
        targets: DailyTargets,
        profile: HealthProfile,
        isEn: Boolean = false
    ): String {
        val tips = mutableListOf<String>()
        if (totals.sodiumMg > SODIUM_MEAL_RED_MG) {
            tips += if (isEn) "Keep the next meal light and low-sodium, such as steamed fish, steamed egg, or blanched greens" else "下一餐宜清淡少鹽，可選清蒸魚、蒸蛋或白灼時蔬"
        }
        if (totals.proteinG < LOW_PROTEIN_MEAL_G) {
            tips += if (isEn) "Add soft high-quality protein such as steamed egg custard, steamed tofu, or sea bass" else "可補充優質軟身蛋白質，例如蒸水蛋、蒸豆腐或清蒸鱸魚"
        }
        if (totals.calciumMg < CALCIUM_MEAL_HINT_MG) {
            tips += if (isEn) "Consider adding steamed tofu, low-fat milk, or leafy greens for extra calcium" else "建議加一份蒸豆腐、低脂奶或深綠葉菜以補鈣"
        }
        // The 6 g fiber line is set here and is not derived from the daily fiber target.
        if (totals.fiberG < 6.0) {
            tips += if (isEn) "Include a serving of soft-cooked choy sum, spinach, or mixed vegetables for fiber" else "可多配一份焯軟的菜心、菠菜或雜菜煲以增加纖維"
        }
        if (tips.isEmpty()) {
            tips += if (isEn) "Great balance! Keep up low-salt seasoning, adequate protein, and vegetables for your next meal." else "這一餐均衡度不錯！下一餐保持少鹽、足夠蛋白質與蔬菜配搭即可。"
        }
        if (profile.swallowingIssue || profile.chewingIssue) {
            tips += if (isEn) "Remember to chop finely, cook soft, and chew slowly for safety." else "食材記得切細煮軟，細嚼慢嚥更安全。"
        }
        // All tips are joined with a semicolon of the chosen language into one string.
        return tips.joinToString(if (isEn) "; " else "；")
    }

    /**
     * Aggregates nutrients based on "actual usage grams" (eatenGrams).
     * If eatenGrams == 0 (not eaten), it contributes 0 nutrients.
     */
    fun sumActualEatenTotals(items: List<MealItemRecord>): NutrientTotals {
        // For each item, eatenGrams replaces the planned grams when present; a null eatenGrams
        // falls back to the planned grams, while 0 yields zero nutrients through scaleFood. copy
        // builds new records, so the caller's list is left as it was, and the summing is handed to
        // sumTotals.
        val itemsWithEatenGrams = items.map { item ->
            val actualG = item.eatenGrams ?: item.grams
            item.copy(grams = actualG)
        }
        return sumTotals(itemsWithEatenGrams)
    }

    /**
     * Assess appetite and eating progress, outputting descriptions and advice.
     */
    fun assessAppetite(eatenPercent: Int, isEn: Boolean = false): AppetiteAssessment {
        // The percent is clamped to 0-100, so the leftover share also stays within 0-100.
        val p = eatenPercent.coerceIn(0, 100)
        val left = 100 - p
        
        // Bands: 85 and above green, 60-84 amber, below 60 red. Example: 70% eaten gives amber
        // with 30% left. The label and advice fields hold whichever language isEn selects.
        return if (p >= 85) {
            AppetiteAssessment(
                eatenPercent = p,
                leftoverPercent = left,
                label = if (isEn) "Good Appetite" else "食慾良好",
                advice = if (isEn) "Great intake ($p% eaten)! Nutrition absorption is on track." else "這一餐進食非常理想（已吃 $p%），營養攝取充足，請繼續保持！",
                light = TrafficLight.GREEN
            )
        } else if (p >= 60) {
            AppetiteAssessment(
                eatenPercent = p,
                leftoverPercent = left,
                label = if (isEn) "Fair Appetite" else "食慾尚可",
                advice = if (isEn) "Moderate intake ($p% eaten, $left% left). Offer a soft nutritious snack later if hungry." else "進食量尚可（已吃 $p%，剩餘 $left%），如稍後肚餓可補充蒸蛋、豆腐花或低脂奶等易消化小食。",
                light = TrafficLight.AMBER
            )
        } else {
            AppetiteAssessment(
                eatenPercent = p,
                leftoverPercent = left,
                label = if (isEn) "Low Appetite (Watch)" else "食慾偏低（需留意）",
                advice = if (isEn) "Significant leftovers ($left% left). If low appetite continues across meals, check mood, dentition, swallowing comfort, and notify a caregiver." else "剩餘量較多（僅吃 $p%，剩餘 $left%），實際熱量與蛋白質攝取偏低；若連續數餐如此，請留意長者精神、牙口及吞嚥情況並告知照顧者。",
                light = TrafficLight.RED
            )
        }
    }

    // ── Meal recommendation engine ──────────────────────────────────────────

    private fun isDishSafeForProfile(food: FoodItem, profile: HealthProfile): Boolean {
        // Rejects a dish on the first failing rule: any restriction match, a hard texture when
        // chewing or swallowing is impaired, a very_high_sodium tag, then the condition limits
        // below.
        if (profile.restrictions.any { restrictionMatchesFood(it, food) }) return false
        if ((profile.swallowingIssue || profile.chewingIssue) && food.isHard()) return false
        if (food.tags.contains("very_high_sodium")) return false

        val conds = profile.conditions.toSet()
        // These limits compare the food's per-100 g values, the basis scaleFood reads, not the
        // portion that will be served. Hypertension or CKD rejects more than 420 mg sodium;
        // diabetes rejects more than 10 g sugar or a high_sugar tag.
        if ((conds.contains("hypertension") || conds.contains("ckd")) && food.sodiumMg > 420.0) return false
        if (conds.contains("diabetes") && (food.sugarG > 10.0 || food.tags.contains("high_sugar"))) return false
        // CKD also rejects more than 450 mg potassium, and heart more than 5 g saturated fat, per
        // 100 g.
        if (conds.contains("ckd") && food.potassiumMg > 450.0) return false
        if (conds.contains("heart") && food.satFatG > 5.0) return false
        return true
    }

    /**
     * Ranking score that starts at 50 and is adjusted per condition from per-100 g values; it can
     * go negative and has no upper bound. Example: a diabetes profile and a low-GI dish with 3 g
     * fiber gives 50 + 20 + 9 = 79; hypertension with 300 mg sodium subtracts 12.
     */
    private fun dishSuitabilityScore(food: FoodItem, profile: HealthProfile): Double {
        val conds = profile.conditions.toSet()
        var s = 50.0

        if (conds.contains("diabetes")) {
            s += when (food.giLevel) {
                "low" -> 20.0
                "medium" -> 8.0
                "high" -> -25.0
                else -> 0.0
            }
            s += food.fiberG * 3.0
        }
        if (conds.contains("hypertension")) s -= food.sodiumMg / 25.0
        if (conds.contains("osteoporosis")) s += food.calciumMg / 12.0
        if (conds.contains("sarcopenia")) s += food.proteinG * 1.8
        // CKD subtracts one point per 30 mg of potassium and one per 30 mg of sodium.
        if (conds.contains("ckd")) {
            s -= food.potassiumMg / 30.0
            s -= food.sodiumMg / 30.0
        }
        // Soft-tagged dishes get a 15-point bonus only when chewing or swallowing is impaired.
        if ((profile.chewingIssue || profile.swallowingIssue) && food.tags.contains("soft")) {
            s += 15.0
        }
        return s
    }

    /**
     * Auto-filling daily meal plan recommender (Breakfast, Lunch, Dinner).
     * Uses date seed + variant for shuffling without duplicate heavy items across meals.
     */
    fun generateDailyMealPlan(
        profile: HealthProfile,
        dateStr: String,
        variant: Int = 0,
        isEn: Boolean = false
    ): DailyMealPlan {
        // Targets drive portion scaling in portionFor; the condition set picks the staple list and
        // the zone 1 portion for diabetes.
        val targets = calculateDailyTargets(profile)
        val conds = profile.conditions.toSet()

        // Filter out all unsuitable dishes (restrictions, swallowing safety, overlapping sodium limits)
        val safeDishes = DishCatalog.allDishes.filter { isDishSafeForProfile(it, profile) }
        // If the safety filter removes every dish, the whole catalog is used, so the plan is built
        // from unfiltered dishes rather than from nothing.
        val safeAll = if (safeDishes.isEmpty()) DishCatalog.allDishes else safeDishes

        // The seed depends only on the date string and variant, so the same inputs give the same
        // picks, and each variant step shifts the seed by 31 to reshuffle. String.hashCode can be
        // negative; abs keeps the seed non-negative for the index arithmetic.
        val seed = abs(dateStr.hashCode() + variant * 31L)
        // Shared by all three buildMeal calls, so breakfast picks are avoided at lunch and dinner
        // and lunch picks at dinner; the breakfast, lunch, dinner call order therefore matters.
        val usedIds = mutableSetOf<String>()

        // Define suitable pools for each meal type
        // --- BREAKFAST (morning): Light, easily digestible carbs + protein ---
        val bfStaplePool = rankedPool(safeAll, profile, listOf("dish_oat_porridge", "dish_pumpkin_congee", "dish_fish_congee", "dish_pork_congee", "dish_sweet_potato", "dish_oat_milk"), "staple")
        // Breakfast pools list preferred dish ids in priority order; ids missing from the catalog
        // or removed by the safety filter drop out in rankedPool.
        val bfProteinPool = rankedPool(safeAll, profile, listOf("dish_steamed_egg", "dish_steamed_tofu", "dish_tomato_egg", "dish_minced_pork_tofu", "dish_fish_tofu"), "protein")
        val bfSidePool = rankedPool(safeAll, profile, listOf("dish_yogurt_cup", "dish_lowfat_milk", "dish_soy_milk", "dish_steamed_tofu", "dish_papaya", "dish_garlic_choy"), "other")

        // --- LUNCH & DINNER (meals): standard staple + protein + vegetables ---
        val mainStapleIds = if (conds.contains("diabetes")) {
            // Diabetes profiles get a staple list without white rice, led by quinoa and brown
            // rice.
            listOf("dish_quinoa_rice", "dish_brown_rice", "dish_sweet_potato", "dish_oat_porridge", "dish_fish_congee", "dish_pork_congee")
        } else {
            listOf("dish_brown_rice", "dish_quinoa_rice", "dish_white_rice", "dish_sweet_potato", "dish_fish_congee", "dish_pumpkin_congee")
        }
        // Lunch and dinner share the same three pools; only the offsets and usedIds make their
        // picks differ.
        val mainStaplePool = rankedPool(safeAll, profile, mainStapleIds, "staple")
        val mainProteinPool = rankedPool(safeAll, profile, listOf("dish_steamed_fish", "dish_salmon", "dish_steamed_chicken", "dish_fish_tofu", "dish_chicken_mushroom", "dish_minced_pork_tofu", "dish_steamed_egg", "dish_tomato_egg", "dish_steamed_tofu", "dish_shrimp_egg"), "protein")
        val mainVegPool = rankedPool(safeAll, profile, listOf("dish_garlic_choy", "dish_spinach_soup", "dish_water_spinach", "dish_mixed_veg", "dish_mushroom_veg", "dish_winter_melon", "dish_eggplant", "dish_steamed_pumpkin", "dish_broccoli_garlic"), "vegetable")

        // Assign and build each meal block
        val breakfast = buildMeal(usedIds, profile, isEn, seed, conds, targets, MealType.BREAKFAST, bfStaplePool, bfProteinPool, bfSidePool, 1)
        // Offset bases 1, 11 and 23 give each meal a different index; buildMeal adds 0, 3 and 7
        // for the three zones.
        val lunch = buildMeal(usedIds, profile, isEn, seed, conds, targets, MealType.LUNCH, mainStaplePool, mainProteinPool, mainVegPool, 11)
        val dinner = buildMeal(usedIds, profile, isEn, seed, conds, targets, MealType.DINNER, mainStaplePool, mainProteinPool, mainVegPool, 23)

        val listMeals = listOf(breakfast, lunch, dinner)
        // Daily totals sum all nine planned items at their planned grams.
        val dailyTotals = sumTotals(listMeals.flatMap { listOf(it.s1Item, it.s2Item, it.s3Item) })

        // Resolve status badges
        val badges = mutableListOf<String>()
        // Plan badges: one label per condition, one texture badge with swallowing taking priority
        // over chewing, and one list of avoided restriction names; the generic balanced badge
        // appears only when none of these apply.
        profile.conditions.forEach { c -> badges += DishCatalog.conditionLabel(c, isEn) }
        if (profile.swallowingIssue) {
            badges += if (isEn) "Swallowing-Safe Soft" else "吞嚥友善軟餐"
        } else if (profile.chewingIssue) {
            badges += if (isEn) "Easy-Chew Soft" else "軟身易咀嚼"
        }
        if (profile.restrictions.isNotEmpty()) {
            val sep = if (isEn) "/" else "、"
            val avoided = profile.restrictions.joinToString(sep) { it.name }
            badges += (if (isEn) "Avoided: " else "已避開：") + avoided
        }
        if (badges.isEmpty()) {
            badges += if (isEn) "Balanced Elder Nutrition" else "長者均衡營養配搭"
        }

        // Generate TTS read-aloud text
        val sep = if (isEn) ", " else "、"
        // The English read-aloud text gives daily calories and protein; the Chinese text also
        // gives daily sodium.
        val ttsText = if (isEn) {
            buildString {
                append("Today's tailored menu for ${profile.name}. ")
                listMeals.forEach { m ->
                    append("${m.mealType.labelEn}: ${m.s1Item.food.displayName(true)}, ${m.s2Item.food.displayName(true)}, and ${m.s3Item.food.displayName(true)}. ")
                }
                append("Total about ${dailyTotals.kcal.roundToInt()} kilocalories and ${"%.1f".format(dailyTotals.proteinG)} grams of protein.")
            }
        } else {
            buildString {
                append("為${profile.name}準備嘅今日適配餐單。")
                listMeals.forEach { m ->
                    val names = listOf(m.s1Item, m.s2Item, m.s3Item).joinToString(sep) { it.food.nameZh }
                    append("${m.mealType.labelZh}建議食：$names。")
                }
                append("全日合計約 ${dailyTotals.kcal.roundToInt()} 千卡，蛋白質 ${"%.1f".format(dailyTotals.proteinG)} 克，鈉 ${dailyTotals.sodiumMg.roundToInt()} 毫克。")
            }
        }

        return DailyMealPlan(
            dateStr = dateStr,
            variant = variant,
            meals = listMeals,
            dailyTotals = dailyTotals,
            dailyTargets = targets,
            profileBadges = badges,
            ttsText = ttsText
        )
    }

    /**
     * Create prioritized pools from a list of whitelisted IDs that also satisfy safety profile filters.
     * Adds other safe dishes of the same default zone; falls back to all safe dishes if nothing matches.
     */
    private fun rankedPool(
        safeAll: List<FoodItem>,
        profile: HealthProfile,
        preferredIds: List<String>,
        fallbackZone: String
    ): List<FoodItem> {
        // Preferred dishes keep the order of preferredIds; each id is looked up among the safe
        // dishes only.
        val inSafePool = preferredIds.mapNotNull { id -> safeAll.find { it.id == id } }
        
        // Fallback to custom generics matching the requested zone
        val extended = safeAll.filter { it.defaultZone == fallbackZone && it.id !in inSafePool.map { x -> x.id } }
        
        // Preferred dishes come first, then other safe dishes whose defaultZone equals
        // fallbackZone.
        val baseList = inSafePool + extended
        // If both lists are empty every safe dish is used. The final order comes from the
        // descending suitability sort; it is stable, so equal scores keep preferred-then-extended
        // order, but a higher-scoring extended dish can rise above preferred ones.
        val finalPool = if (baseList.isEmpty()) safeAll else baseList
        
        // Sorts them by dynamic condition priority scoring
        return finalPool.sortedByDescending { dishSuitabilityScore(it, profile) }
    }

    /**
     * Select items from a pool using the day seed to ensure dynamic variations,
     * but avoiding duplication dishes across meals.
     */
    private fun pickFrom(seed: Long, pool: List<FoodItem>, usedIds: MutableSet<String>, offset: Int): FoodItem {
        // Evaluate which items from the prioritized pool are available & unused
        val topCount = max(4, min(pool.size, 7))
        // Only the first topCount ranked dishes are normally considered: the pool size capped at 7
        // but at least 4, and take returns fewer when the pool is smaller. Example: a pool of 10
        // gives 7 choices; a pool of 2 gives both.
        val topChoices = pool.take(topCount)
        
        // Fallback chain: unused dishes among the top choices, else unused dishes anywhere in the
        // pool, else the top choices again, allowing a repeat when every dish has been used.
        val candidates = topChoices.filter { it.id !in usedIds }
        val unusedChoices = if (candidates.isEmpty()) pool.filter { it.id !in usedIds } else candidates
        
        val choices = if (unusedChoices.isEmpty()) topChoices else unusedChoices

        // Use the date seed plus offset to vary the pick between meals
        val selectIndex = (seed + offset).toInt().let { if (it < 0) -it else it } % choices.size
        // The index is (seed + offset) cut to Int, made non-negative, modulo the number of
        // choices. Example: seed 1000, offset 1 and seven choices give 1001 % 7 = 0, the
        // highest-ranked remaining dish.
        val selected = choices[selectIndex]
        
        // Recording the pick in the shared set is what keeps later zones and meals from choosing
        // it again.
        usedIds += selected.id
        return selected
    }

    /**
     * Estimate suggested portion grams per zone and meal type, dynamically scaled
     * by the elder's targeted energy budget.
     */
    private fun portionFor(
        conds: Set<String>,
        targets: DailyTargets,
        food: FoodItem,
        mealType: MealType,
        zone: PlateZone
    ): Double {
        // Base grams by zone: zone 1 congee or porridge 200 g at any meal, else 140 at breakfast,
        // 130 with diabetes, otherwise 150; zone 2 100 at breakfast, else 115; zone 3 milk or
        // yogurt 140, else 100 at breakfast, otherwise 120. The dish kind comes from substrings of
        // the food id.
        val baseG = when (zone) {
            PlateZone.ZONE_1 -> if (food.id.contains("congee") || food.id.contains("porridge")) 200.0 else if (mealType == MealType.BREAKFAST) 140.0 else if (conds.contains("diabetes")) 130.0 else 150.0
            PlateZone.ZONE_2 -> if (mealType == MealType.BREAKFAST) 100.0 else 115.0
            PlateZone.ZONE_3 -> if (food.id.contains("milk") || food.id.contains("yogurt")) 140.0 else if (mealType == MealType.BREAKFAST) 100.0 else 120.0
        }
        
        // Scale portion by the energy target relative to a 1400 kcal baseline
        val scaling = (targets.energyKcal / 1400.0).coerceIn(0.85, 1.20)
        // Scaled by the energy target over 1400 kcal, clamped to 0.85-1.20, then rounded to the
        // nearest 5 g. Example: 1455 kcal gives 1.039; white rice at lunch, 150 × 1.039 = 155.9,
        // becomes 31 × 5 = 155 g.
        return (baseG * scaling / 5.0).roundToInt() * 5.0
    }

    /**
     * Picks one dish per zone in zone order, builds records at portionFor grams, runs the full
     * analyseMeal on them, and derives badges and a nutrient summary. It adds each pick to usedIds
     * through pickFrom.
     */
    private fun buildMeal(
        usedIds: MutableSet<String>,
        profile: HealthProfile,
        isEn: Boolean,
        seed: Long,
        conds: Set<String>,
        targets: DailyTargets,
        mealType: MealType,
        s1Pool: List<FoodItem>,
        s2Pool: List<FoodItem>,
        s3Pool: List<FoodItem>,
        offsetBase: Int
    ): RecommendedPlateMeal {
        val f1 = pickFrom(seed, s1Pool, usedIds, offsetBase)
        // Offsets +3 and +7 give each zone of the same meal a different index into its pool.
        val f2 = pickFrom(seed, s2Pool, usedIds, offsetBase + 3)
        val f3 = pickFrom(seed, s3Pool, usedIds, offsetBase + 7)

        val i1 = MealItemRecord(PlateZone.ZONE_1.key, f1, portionFor(conds, targets, f1, mealType, PlateZone.ZONE_1), 1.0)
        val i2 = MealItemRecord(PlateZone.ZONE_2.key, f2, portionFor(conds, targets, f2, mealType, PlateZone.ZONE_2), 1.0)
        val i3 = MealItemRecord(PlateZone.ZONE_3.key, f3, portionFor(conds, targets, f3, mealType, PlateZone.ZONE_3), 1.0)

        val itemList = listOf(i1, i2, i3)
        // Each recommended meal is analysed like a logged one, with the full profile, so its
        // score, light and alerts follow the same rules.
        val analysis = analyseMeal(itemList, mealType, profile, isEn)

        val badges = mutableListOf<String>()
        // These badge thresholds are separate from the alert constants: 650 mg sodium, 20 g
        // protein and 280 mg calcium per meal.
        if (analysis.totals.sodiumMg <= 650.0) badges += if (isEn) "Low Sodium" else "清淡少鈉"
        if (analysis.totals.proteinG >= 20.0) badges += if (isEn) "High Protein" else "優質蛋白"
        if (analysis.totals.calciumMg >= 280.0) badges += if (isEn) "Calcium Rich" else "高鈣護骨"
        // The GI and texture badges check the three chosen foods directly rather than the totals.
        if (listOf(f1, f2, f3).none { it.giLevel == "high" }) badges += if (isEn) "Steady GI" else "平穩升糖"
        if (listOf(f1, f2, f3).none { it.isHard() }) badges += if (isEn) "Soft Texture" else "軟身易嚼"

        val reason = if (isEn) {
            "Provides ${analysis.totals.kcal.roundToInt()} kcal, ${"%.1f".format(analysis.totals.proteinG)}g protein, "+
            "${analysis.totals.calciumMg.roundToInt()}mg calcium, and ${analysis.totals.sodiumMg.roundToInt()}mg sodium."
        } else {
            "約 ${analysis.totals.kcal.roundToInt()} 千卡 · 蛋白質 ${"%.1f".format(analysis.totals.proteinG)} 克 · 鈣 ${analysis.totals.calciumMg.roundToInt()} 毫克 · 鈉 ${analysis.totals.sodiumMg.roundToInt()} 毫克。"
        }

        // Only the first four badges are kept, in the order added, so when all five qualify Soft
        // Texture is dropped.
        return RecommendedPlateMeal(
            mealType = mealType,
            s1Item = i1,
            s2Item = i2,
            s3Item = i3,
            analysis = analysis,
            fitTags = badges.take(4),
            reason = reason
        )
    }
}
