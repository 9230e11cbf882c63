// Tests how OnDeviceFoodAnalyzer turns the model's text reply into plate items (via the MediaPipe stand-in).
package com.calmerel.app.ai

import android.graphics.Bitmap
import com.calmerel.app.data.AiAnalysisOutcome
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.HealthProfile
import com.calmerel.app.data.PlateWeights
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Each test writes a reply into a temporary .task file, loads that file as the model and inspects
 * the outcome of analyzePlate; Robolectric supplies the Application and a working Bitmap. All
 * checks depend only on the reply text and the weights.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyzerParsingTest {
    /** Loads a "model" whose reply is [reply] and analyses a blank photo with [weights]. */
    private fun analyze(reply: String, weights: PlateWeights, fixedZones: Boolean = true): AiAnalysisOutcome = runBlocking {
        // deleteOnExit removes the temporary model files when the JVM ends, so repeated runs do
        // not pile them up.
        val model = File.createTempFile("reply", ".task").apply { writeText(reply); deleteOnExit() }
        val analyzer = OnDeviceFoodAnalyzer(RuntimeEnvironment.getApplication())
        // getOrThrow turns a failed load into an immediate test error instead of a misleading
        // assertion failure further on.
        analyzer.loadModel(model.path, preferGpu = false).getOrThrow()
        // The photo is a blank 64x48 bitmap. Its pixels never affect the expected results.
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // useFixedRoiCrop = true is the per-zone path and false is the whole-plate path, as the
        // two kinds of reply below show.
        analyzer.analyzePlate(photo, weights, HealthProfile(), useFixedRoiCrop = fixedZones).getOrThrow()
    }

    @Test
    fun zoneReplyNamingCatalogDishUsesCatalogAndSkipsLightZones() {
        // The reply is wrapped in a json code fence, pads the catalog id with spaces and gives a
        // confidence of 1.4. The analyzer must strip the fence, trim the id and cap the confidence
        // at 0.99.
        val reply = "```json\n{\"name_zh\":\"魚\",\"matched_catalog_id\":\" dish_steamed_fish \",\"confidence\":1.4," +
            "\"per_100g\":{\"kcal\":999},\"note_zh\":\"蛋白質豐富\"}\n```"
        // With S1 = 120.04, S2 = 2.9 and S3 = 85.0, only S1 and S3 are queried. Their grams come
        // back rounded to one decimal, so 120.04 becomes 120.0.
        val out = analyze(reply, PlateWeights(s1Grams = 120.04, s2Grams = 2.9, s3Grams = 85.0))
        assertEquals(listOf("staple", "vegetable"), out.items.map { it.zoneKey })   // S2 under 3 g not queried
        // A catalog match takes the catalog dish as it is. The reply's per_100g kcal of 999 is not
        // applied to it.
        out.items.forEach { assertEquals(DishCatalog.byId["dish_steamed_fish"], it.food) }
        assertEquals(listOf(120.0, 85.0), out.items.map { it.grams })
        assertEquals(listOf(0.99, 0.99), out.items.map { it.confidence })
        // The summary joins the catalog dish name with the reply's note_zh.
        assertTrue(out.aiSummaryZh.contains("清蒸鱸魚）：蛋白質豐富"))
        // Every weight here (2.0, 2.9, 0.0) is below 3 g. No zone is queried, so no items are
        // produced and rawResponse stays empty.
        val empty = analyze(reply, PlateWeights(2.0, 2.9, 0.0))
        assertTrue(empty.items.isEmpty())
        assertEquals("", empty.rawResponse)
    }

    @Test
    fun freeDishGetsClampedPer100gValues() {
        // The JSON sits between chatter ("Sure!" and "done"), and dish_nope is not a catalog id.
        // The analyzer must still find the object and build a free dish from its fields.
        val reply = "Sure! {\"name_zh\":\"芒果布甸\",\"name_en\":\"Mango pudding\",\"matched_catalog_id\":\"dish_nope\"," +
            "\"gi_level\":\"HIGH\",\"is_hard\":true,\"allergens\":[\"Dairy \",\"shrimp\"],\"components\":[\"芒果\",\" \"]," +
            "\"per_100g\":{\"kcal\":1500,\"protein_g\":-3,\"sodium_mg\":9000,\"calcium_mg\":\"120\"}} done"
        // Only S2 weighs anything, so exactly one item comes back. In fixed-zone mode S2 maps to
        // the protein key.
        val item = analyze(reply, PlateWeights(0.0, 95.0, 0.0)).items.single()
        val f = item.food
        assertEquals("protein" to "芒果布甸", item.zoneKey to f.nameZh)
        // A free dish gets an id starting with ai_, has aiDetected set, and takes its hardness
        // from is_hard.
        assertTrue(f.aiDetected && f.id.startsWith("ai_") && f.isHard())
        assertEquals(900.0, f.kcal, 0.0)        // clamped to 900
        assertEquals(0.0, f.proteinG, 0.0)      // clamped to 0
        assertEquals(5000.0, f.sodiumMg, 0.0)   // clamped to 5000
        assertEquals(120.0, f.calciumMg, 0.0)   // quoted number read
        assertEquals(5.0, f.fatG, 0.0)          // missing -> default
        // Allergens are trimmed and lowercased, and only "dairy" is kept; "shrimp" is dropped.
        // Blank components are dropped too.
        assertEquals(listOf("dairy"), f.allergens)
        assertEquals(listOf("芒果"), f.components)
        assertEquals("high", f.giLevel)
        // The reply has no confidence field, so a free dish in zone mode gets 0.85.
        assertEquals(0.85, item.confidence, 0.0)
    }

    @Test
    fun unparsableReplyFallsBackToPlaceholder() {
        // This reply contains no JSON at all.
        val reply = "抱歉，相片太模糊，睇唔清楚。"
        // In fixed-zone mode the single 60 g zone (S3, the vegetable key) becomes a placeholder
        // dish. It keeps its full weight and gets confidence 0.55.
        val zone = analyze(reply, PlateWeights(0.0, 0.0, 60.0)).items.single()
        assertEquals("vegetable" to "左大格食物（請核對）", zone.zoneKey to zone.food.nameZh)
        assertEquals(60.0 to 0.55, zone.grams to zone.confidence)
        // In whole-plate mode an unparsable reply gives one staple item only. S2 and S3, at 50 g
        // each, produce no items, and the raw reply becomes the summary.
        val whole = analyze(reply, PlateWeights(4.0, 50.0, 50.0), fixedZones = false)
        val item = whole.items.single()
        assertEquals("staple" to 10.0, item.zoneKey to item.grams)   // S1 weight floored at 10 g
        assertEquals(0.6, item.confidence, 0.0)
        assertEquals(reply, whole.aiSummaryZh)
    }

    @Test
    fun wholePlateReplyMapsCompartmentsToZones() {
        // The first compartment has no zone and ends up as staple. Its name 白飯 resolves to
        // dish_white_rice. The second protein entry is a duplicate, and the vegetable zone weighs
        // only 2 g.
        val reply = """{"compartments":[
            {"name_zh":"白飯"},
            {"zone":"protein","matched_catalog_id":"dish_steamed_fish","confidence":0.01},
            {"zone":"protein","name_zh":"重複"},
            {"zone":"vegetable","name_zh":"菜心"}],
            "ai_summary_zh":"好均衡"}"""
        val out = analyze(reply, PlateWeights(150.0, 95.04, 2.0), fixedZones = false)
        assertEquals(listOf("staple", "protein"), out.items.map { it.zoneKey })   // duplicate and <3 g zone dropped
        assertEquals(listOf("dish_white_rice", "dish_steamed_fish"), out.items.map { it.food.id })
        assertEquals(listOf(150.0, 95.0), out.items.map { it.grams })
        // A compartment without a confidence gets 0.8. The stated 0.01 is raised to a floor of
        // 0.1.
        assertEquals(listOf(0.8, 0.1), out.items.map { it.confidence })
        assertEquals("好均衡", out.aiSummaryZh)
    }
}
