// Tests pure data rules: meal leftover/appetite maths, camera view and ROI normalisation, zone and meal-type key lookup.
package com.calmerel.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit with no Robolectric, because these rules touch no Android classes.
 */
class DataRulesTest {
    private val food = FoodItem(id = "f", nameZh = "飯")
    /**
     * A null leftover means the item was never weighed afterwards.
     */
    private fun item(grams: Double, left: Double?) = MealItemRecord("staple", food, grams, leftoverGrams = left)
    private fun meal(vararg items: MealItemRecord) = MealRecord("m", "lunch", 0L, "", "", items = items.toList())

    @Test
    fun itemEatenGramsAndPercentAreClamped() {
        assertNull(item(200.0, null).eatenGrams)
        assertNull(item(200.0, null).eatenPercent)
        // Eaten is 200 - 50 = 150 g, and 150 / 200 gives 75 %.
        assertEquals(150.0, item(200.0, 50.0).eatenGrams!!, 1e-9)
        assertEquals(75, item(200.0, 50.0).eatenPercent)
        // A leftover above the served weight clamps eaten to 0, and a negative leftover clamps it
        // to the full 200 g (100 %).
        assertEquals(0.0, item(200.0, 250.0).eatenGrams!!, 1e-9)
        assertEquals(0, item(200.0, 250.0).eatenPercent)
        assertEquals(200.0, item(200.0, -20.0).eatenGrams!!, 1e-9)
        assertEquals(100, item(200.0, -20.0).eatenPercent)
        assertEquals(0.0, item(0.0, 0.0).eatenGrams!!, 1e-9)
        // With 0 g served, eaten is 0 but the percent is null, since it would be a division by
        // zero.
        assertNull(item(0.0, 0.0).eatenPercent)
    }

    @Test
    fun mealTotalsAndAppetitePercent() {
        // Before = 200 + 200 + 0, with the -50 counting as 0. Leftover = 200 (250 clamped) + 0 + 0
        // (10 clamped to 0 g served). Eaten = 0 + 200 + 0, because the unweighed item counts as
        // fully eaten. Appetite = 200 / 400 = 50 %.
        val m = meal(item(200.0, 250.0), item(200.0, null), item(-50.0, 10.0))
        assertTrue(m.hasLeftoverData)
        assertEquals(400.0, m.totalBeforeGrams, 1e-9)
        assertEquals(200.0, m.totalLeftoverGrams, 1e-9)
        assertEquals(200.0, m.totalEatenGrams, 1e-9)
        assertEquals(50, m.appetitePercent)
        // (200 + 100) / (300 + 100) gives 75 %.
        assertEquals(75, meal(item(300.0, 100.0), item(100.0, 0.0)).appetitePercent)
        val noLeftovers = meal(item(300.0, null))
        assertFalse(noLeftovers.hasLeftoverData)
        assertNull(noLeftovers.appetitePercent)
        assertEquals(300.0, noLeftovers.totalEatenGrams, 1e-9)
        // Zero grams in total gives a null appetite instead of a percent.
        assertNull(meal(item(0.0, 0.0)).appetitePercent)
    }

    @Test
    fun cameraViewNormalisesRanges() {
        // Zoom clamps to 1..3 and both offsets to -1..1. Rotation wraps into 0..359, so -90 gives
        // 270 and 730 gives 10.
        assertEquals(CameraViewConfig(1f, -1f, 1f, 270), CameraViewConfig(0.5f, -2f, 2f, -90).normalized())
        assertEquals(CameraViewConfig(3f, 0.3f, -0.4f, 10), CameraViewConfig(5f, 0.3f, -0.4f, 730).normalized())
        assertEquals(0, CameraViewConfig(rotationDeg = 360).normalized().rotationDeg)
    }

    @Test
    fun zoneRoiClampsAndKeepsMinimumSize() {
        // Edges are clamped into 0..1 first. Here the top (1 after clamping) sits below the bottom
        // (0.1), so the box is rebuilt with a minimum span of 0.05: top 0.95, bottom 1.
        val a = ZoneRoi(-0.2f, 1.2f, 1.5f, 0.1f).normalized()
        assertEquals(0f, a.left, 1e-6f)
        assertEquals(0.95f, a.top, 1e-6f)
        assertEquals(1f, a.right, 1e-6f)
        assertEquals(1f, a.bottom, 1e-6f)
        // Right (0.2) is left of left (0.3), so it moves to 0.3 + 0.05 = 0.35. The valid vertical
        // span is kept.
        val b = ZoneRoi(0.3f, 0.2f, 0.2f, 0.6f).normalized()
        assertEquals(0.35f, b.right, 1e-6f)
        assertEquals(0.6f, b.bottom, 1e-6f)
        // withZone normalises the new box and replaces only that zone. The other zones keep their
        // defaults.
        val cfg = PlateRoiConfig().withZone(PlateZone.ZONE_2, ZoneRoi(-1f, 0.1f, 0.5f, 0.5f))
        assertEquals(ZoneRoi(0f, 0.1f, 0.5f, 0.5f), cfg.s2)
        assertEquals(PlateRoiConfig().s1, cfg.s1)
        // forZone returns the normalised box even when the config was built with an inverted one.
        assertEquals(0.35f, PlateRoiConfig(s3 = ZoneRoi(0.3f, 0f, 0.1f, 1f)).forZone(PlateZone.ZONE_3).right, 1e-6f)
    }

    @Test
    fun keyLookupsMatchKnownAndFallBack() {
        // Key lookup ignores case and accepts several aliases for a zone. Unknown keys fall back
        // to ZONE_1 for zones and LUNCH for meal types.
        assertEquals(PlateZone.ZONE_2, PlateZone.fromKey("Protein"))
        assertEquals(PlateZone.ZONE_3, PlateZone.fromKey("s3"))
        assertEquals(PlateZone.ZONE_3, PlateZone.fromKey("左大格"))
        assertEquals(PlateZone.ZONE_2, PlateZone.fromKey("top-right"))
        assertEquals(PlateZone.ZONE_1, PlateZone.fromKey("fruit"))
        assertEquals(MealType.DINNER, MealType.fromKey("Dinner"))
        assertEquals(MealType.SNACK, MealType.fromKey("snack"))
        assertEquals(MealType.LUNCH, MealType.fromKey("brunch"))
    }
}
