// Tests NutritionEngine rules: daily targets, meal alerts, score/traffic light, appetite and the daily meal plan.
package com.calmerel.app.nutrition

import com.calmerel.app.data.AlertSeverity
import com.calmerel.app.data.DietaryRestriction
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.MealType
import com.calmerel.app.data.NutrientTotals
import com.calmerel.app.data.NutritionAlert
import com.calmerel.app.data.TrafficLight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JVM tests that call NutritionEngine directly, with no Android runtime.
 */
class NutritionEngineTest {
    /**
     * Sex and activity come from HealthProfile defaults, which the energy figures below show to be
     * female and low.
     */
    private val plain = HealthProfile(
        age = 75, heightCm = 160.0, weightKg = 70.0, chewingIssue = false,
        conditions = emptyList(), restrictions = emptyList(),
    )
    /**
     * Every record is placed in the staple zone, and only the dish and grams vary.
     */
    private fun rec(id: String, g: Double) = MealItemRecord("staple", DishCatalog.byId.getValue(id), g)
    private fun t(p: HealthProfile) = NutritionEngine.calculateDailyTargets(p)
    /**
     * Compares alerts by code and severity, in the order returned.
     */
    private fun codes(a: List<NutritionAlert>) = a.map { it.code to it.severity }

    @Test
    fun dailyTargetsFollowProfile() {
        val base = t(plain)
        // Mifflin-St Jeor (female): 700 + 1000 - 375 - 161 = 1164 kcal, x1.25 (low activity) = 1455.
        assertEquals(1455, base.energyKcal)
        // Protein at 1.0 g/kg: 70 kg gives 70 g.
        assertEquals(70.0, base.proteinG, 1e-9)
        // Rounded to one decimal: 1455 x 0.1 / 9 = 16.17.
        assertEquals(16.2, base.satFatMaxG, 1e-9)   // 10 % of energy / 9
        // Rounded to one decimal: 145.5 / 4 = 36.375.
        assertEquals(36.4, base.sugarMaxG, 1e-9)    // 10 % of energy / 4
        assertEquals(2000, base.sodiumMg)
        // 700 + 1000 - 450 - 161 = 1089, and x 1.25 = 1361.25, which rounds to 1361.
        assertEquals(1361, t(plain.copy(age = 90)).energyKcal)          // older -> less energy
        // 700 + 1000 - 375 + 5 = 1330, and x 1.25 = 1662.5, which rounds to 1663.
        assertEquals(1663, t(plain.copy(sex = "male")).energyKcal)      // +5 instead of -161
        // Sarcopenia gives 1.1 g/kg: 70 kg x 1.1 = 77 g.
        assertEquals(77.0, t(plain.copy(conditions = listOf("sarcopenia"))).proteinG, 1e-9)
        assertEquals(70.0, t(plain.copy(conditions = listOf("ckd"))).proteinG, 1e-9)  // 0.9 lifted to 1.0 g/kg
        val highSarco = t(plain.copy(activityLevel = "high", conditions = listOf("sarcopenia")))
        assertEquals(84.0, highSarco.proteinG, 1e-9)                    // 1.3 capped at 1.2 g/kg
        // 1164 x 1.65 = 1920.6, which rounds to 1921.
        assertEquals(1921, highSarco.energyKcal)                        // 1164 x 1.65
        val tiny = t(plain.copy(age = 5, heightCm = 50.0, weightKg = 10.0))
        assertEquals(1200, tiny.energyKcal)                             // clamped inputs, 1200 kcal floor
        // 25 kg x 1.0 g/kg = 25 g.
        assertEquals(25.0, tiny.proteinG, 1e-9)                         // weight floored at 25 kg
    }

    @Test
    fun alertsCoverRestrictionsConditionsAndSortBySeverity() {
        val profile = plain.copy(
            conditions = listOf("hypertension", "diabetes"),
            restrictions = listOf(DietaryRestriction("allergy", "海鮮"), DietaryRestriction("avoidance", "牛肉")),
        )
        val items = listOf(rec("dish_steamed_fish", 100.0), rec("dish_tomato_beef", 100.0), rec("dish_white_rice", 250.0))
        // The totals are passed in directly and need not match the items. 900 mg sodium and 70 g
        // carbs trip the condition alerts.
        val heavy = NutrientTotals(proteinG = 30.0, carbsG = 70.0, sodiumMg = 900.0)
        val alerts = NutritionEngine.evaluateMealAlerts(heavy, items, profile)
        // All CRITICAL alerts come before the WARNING ones. Within each severity here, the
        // restriction hit is listed first.
        assertEquals(
            listOf(
                "allergy_hit" to AlertSeverity.CRITICAL,        // 海鮮 alias -> fish allergen code
                "hypertension_sodium" to AlertSeverity.CRITICAL,
                "diabetes_carbs" to AlertSeverity.CRITICAL,
                "avoidance_hit" to AlertSeverity.WARNING,       // 牛肉 in dish name
                "diabetes_high_gi" to AlertSeverity.WARNING,    // white rice
            ),
            codes(alerts),
        )
        // The message names the dish, followed by the matched restriction text in full-width
        // brackets.
        assertTrue(alerts[0].message.contains("清蒸鱸魚（海鮮）"))
        // English allergen label on the restriction matches the catalog allergen code.
        val egg = plain.copy(restrictions = listOf(DietaryRestriction("allergy", "Egg")))
        // With isEn = true the English label "Egg" must still reach the egg dish's allergen.
        assertEquals("allergy_hit", NutritionEngine.evaluateMealAlerts(heavy, listOf(rec("dish_steamed_egg", 100.0)), egg, isEn = true)[0].code)
        // Soy sauce in a dish counts as the soy allergen.
        val soy = plain.copy(restrictions = listOf(DietaryRestriction("allergy", "大豆")))
        assertEquals("allergy_hit", NutritionEngine.evaluateMealAlerts(heavy, listOf(rec("dish_steamed_fish", 100.0)), soy)[0].code)
        // Without hypertension high sodium is only a warning; low protein escalates when underweight.
        val noCond = NutritionEngine.evaluateMealAlerts(NutrientTotals(proteinG = 10.0, sodiumMg = 900.0), emptyList(), plain)
        // With no conditions, 10 g of protein only earns an INFO alert.
        assertEquals(listOf("hypertension_sodium" to AlertSeverity.WARNING, "low_protein" to AlertSeverity.INFO), codes(noCond))
        // BMI 45 / 1.6² = 17.6, which is underweight, so low protein rises to WARNING.
        val thin = NutritionEngine.evaluateMealAlerts(NutrientTotals(proteinG = 10.0), emptyList(), plain.copy(weightKg = 45.0))
        assertEquals(listOf("low_protein" to AlertSeverity.WARNING), codes(thin))
        // Hard food: swallowing outranks chewing.
        val hard = listOf(rec("dish_beef_broccoli", 100.0))
        val ok = NutrientTotals(proteinG = 30.0)
        // When both issues are set only the swallowing alert appears, not the chewing one as well.
        assertEquals(listOf("swallowing_hard_food" to AlertSeverity.CRITICAL),
            codes(NutritionEngine.evaluateMealAlerts(ok, hard, plain.copy(chewingIssue = true, swallowingIssue = true))))
        assertEquals(listOf("chewing_hard_food" to AlertSeverity.WARNING),
            codes(NutritionEngine.evaluateMealAlerts(ok, hard, plain.copy(chewingIssue = true))))
    }

    @Test
    fun mealScoreAndTrafficLight() {
        // A 78-year-old profile at 156 cm and 54 kg, with no conditions or restrictions.
        val p = plain.copy(age = 78, heightCm = 156.0, weightKg = 54.0)
        val good = NutritionEngine.analyseMeal(
            listOf(rec("dish_steamed_chicken", 100.0), rec("dish_steamed_tofu", 100.0),
                rec("dish_spinach_soup", 150.0), rec("dish_brown_rice", 150.0)), MealType.LUNCH, p)
        assertEquals(96, good.score)
        assertEquals(TrafficLight.GREEN, good.light)
        assertTrue(good.alerts.isEmpty())
        val bad = NutritionEngine.analyseMeal(
            listOf(rec("dish_salted_fish_pork", 200.0), rec("dish_white_rice", 150.0)), MealType.LUNCH, p)
        assertEquals(44, bad.score)   // sodium, saturated fat, fiber and calcium all lose points
        assertEquals(TrafficLight.RED, bad.light)
        fun a(s: AlertSeverity) = listOf(NutritionAlert(s, "x", "t", "m"))
        // The light rules shown by these cases: any CRITICAL alert gives RED, and a WARNING alert
        // gives AMBER even at 90. With only INFO alerts or none, 75 is GREEN, 74 is AMBER and 54
        // is RED.
        assertEquals(TrafficLight.GREEN, NutritionEngine.trafficLight(75, a(AlertSeverity.INFO)))
        assertEquals(TrafficLight.AMBER, NutritionEngine.trafficLight(90, a(AlertSeverity.WARNING)))
        assertEquals(TrafficLight.RED, NutritionEngine.trafficLight(90, a(AlertSeverity.CRITICAL)))
        assertEquals(TrafficLight.AMBER, NutritionEngine.trafficLight(74, emptyList()))
        assertEquals(TrafficLight.RED, NutritionEngine.trafficLight(54, emptyList()))
    }

    @Test
    fun appetiteBands() {
        fun a(p: Int) = NutritionEngine.assessAppetite(p).let { Triple(it.eatenPercent, it.leftoverPercent, it.light) }
        // 85 and up is GREEN, 60 to 84 is AMBER and below 60 is RED. Input is clamped to 0..100,
        // and the leftover is 100 minus the eaten percent.
        assertEquals(Triple(85, 15, TrafficLight.GREEN), a(85))
        assertEquals(Triple(84, 16, TrafficLight.AMBER), a(84))
        assertEquals(Triple(60, 40, TrafficLight.AMBER), a(60))
        assertEquals(Triple(59, 41, TrafficLight.RED), a(59))
        assertEquals(Triple(100, 0, TrafficLight.GREEN), a(150))
        assertEquals(Triple(0, 100, TrafficLight.RED), a(-5))
    }

    @Test
    fun dailyPlanIsSafeUniqueAndVariesByVariant() {
        val profile = HealthProfile()   // hypertension, diabetes, osteoporosis, chewing issue, no peanut / beef
        // A fixed date, so plans from different variants are compared for the same day.
        fun ids(v: Int) = NutritionEngine.generateDailyMealPlan(profile, "2025-03-14", v).meals
            .flatMap { listOf(it.s1Item, it.s2Item, it.s3Item) }.map { it.food.id }
        val plan = NutritionEngine.generateDailyMealPlan(profile, "2025-03-14")
        assertEquals(listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER), plan.meals.map { it.mealType })
        val foods = plan.meals.flatMap { listOf(it.s1Item, it.s2Item, it.s3Item) }.map { it.food }
        // Nine slots hold nine distinct dishes, so no dish repeats across the day.
        assertEquals(9, foods.map { it.id }.toSet().size)
        foods.forEach { f ->
            assertFalse(f.id, f.isHard() || f.sodiumMg > 420.0 || f.sugarG > 10.0 || "high_sugar" in f.tags)
            // Beef is searched in the name and components text, and peanut in the allergen codes.
            assertFalse(f.id, (f.nameZh + f.components).contains("牛肉") || "peanut" in f.allergens)
        }
        // The same inputs give the same plan, while variants 1 and 2 each differ from the one
        // before.
        assertEquals(ids(0), ids(0))
        assertNotEquals(ids(0), ids(1))
        assertNotEquals(ids(1), ids(2))
    }
}
