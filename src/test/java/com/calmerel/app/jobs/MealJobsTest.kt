// Meal jobs from the real MainActivity: analyse a plate with the model file's reply, edit the review,
// confirm and save, leftovers from the plate, delete a meal, meal plan and shuffle, report speech.
package com.calmerel.app.jobs

import android.graphics.Bitmap
import android.speech.tts.TextToSpeech
import com.calmerel.app.ActiveOverlay
import com.calmerel.app.AppDriver
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.LocalStore
import com.calmerel.app.nutrition.NutritionEngine
import com.calmerel.app.plateSettings
import com.calmerel.app.startPlate
import com.calmerel.stubs.Esp32PlateStandIn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MealJobsTest {
    private var plate: Esp32PlateStandIn? = null

    @After fun stopPlate() { plate?.stop() }

    @Test
    fun analyseReviewEditAndSaveMeal() {
        // A "model" in the app's models folder whose reply names a catalog dish; the start finds and loads it.
        val reply = "{\"name_zh\":\"魚\",\"matched_catalog_id\":\"dish_steamed_fish\",\"confidence\":0.8}"
        // The file is written before AppDriver starts, so the app finds it on start-up. The reply
        // is padded with trailing spaces to 1,200,000 characters, the same padded size
        // SettingsJobsTest serves as a model.
        File(LocalStore(RuntimeEnvironment.getApplication()).getModelsDir(), "plate.task").writeText(reply.padEnd(1_200_000))
        val app = AppDriver().apply { logInDemo() }
        // Loading finishes asynchronously, so capture waits until the model is reported loaded.
        app.waitUntil { app.state.isModelLoaded }
        app.vm.openCaptureTab()
        app.vm.dismissMealTypePicker()
        // A blank 64x48 bitmap and manual weights with S2 empty. The two loaded zones are expected
        // to give two review items.
        app.vm.setCapturedPhoto(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        app.vm.setManualWeights(120.0, 0.0, 85.0)
        app.click("開始本地 AI 辨識")
        app.waitUntil { app.state.overlay == ActiveOverlay.REVIEW }
        val fish = DishCatalog.byId.getValue("dish_steamed_fish")
        // Both items take the catalog dish named by the reply's matched_catalog_id.
        assertEquals(listOf(fish, fish), app.state.pendingItems.map { it.food })
        // The typed name and grams apply to the first item only once 更新 is clicked, and both are
        // checked together.
        app.type("菜式名稱", "蒸魚")
        app.type("重量（克）", "100")
        app.click("更新")
        assertEquals("蒸魚" to 100.0, app.state.pendingItems[0].run { food.nameZh to grams })
        app.click("移除")
        assertEquals(1, app.state.pendingItems.size)
        val rice = DishCatalog.byId.getValue("dish_white_rice")
        // Swapping opens a dish chooser, and clicking the rice name replaces the food of item 0.
        app.click("換菜式")
        app.click(rice.nameZh)
        assertEquals(rice, app.state.pendingItems[0].food)
        // Adding opens the same chooser and appends rice, so the meal then holds two rice items.
        app.click("新增菜式")
        app.click(rice.nameZh)
        assertEquals(2, app.state.pendingItems.size)
        // Saving moves from review to the report, and selectedMealId points at the stored meal.
        app.click("確認並儲存")
        assertEquals(ActiveOverlay.REPORT, app.state.overlay)
        // The meal is read back from storage for the demo user, found by the selected id.
        val saved = LocalStore(app.app).loadMeals("demo_chan").first { it.id == app.state.selectedMealId }
        assertEquals(listOf(rice, rice), saved.items.map { it.food })
        // The captured bitmap is stored with the meal, so a photo path is recorded.
        assertNotNull(saved.photoPath)
    }

    @Test
    fun leftoversComeFromThePlate() {
        // The S2 and S3 readings equal their default tares, so only S1 carries a net load.
        val p = startPlate(66.0, 46.0, 120.0).also { plate = it }
        val app = AppDriver(plateSettings(p)).apply { logInDemo() }
        app.click("餐膳紀錄")
        // The test assumes the first leftover button below belongs to this first meal in history.
        val meal = app.state.meals.first()
        app.click("記錄剩餘量")
        assertEquals(ActiveOverlay.LEFTOVER, app.state.overlay)
        // Saving waits for a raw plate reading, because the leftover grams are taken from the
        // sensors.
        app.waitUntil { app.state.lastRawSensorWeights != null }
        app.click("儲存剩餘量")
        assertEquals(ActiveOverlay.REPORT, app.state.overlay)
        // Each item's leftover is capped at the grams served, so a staple item of 15 g records 15,
        // not 20.
        val saved = LocalStore(app.app).loadMeals("demo_chan").first { it.id == meal.id }
        assertNotNull(saved.leftoverRecordedAt)
        // The plate reads 20 g net on S1 (66 - 46 g tare) and nothing on the others.
        saved.items.forEach { assertEquals(if (it.zoneKey == "staple") minOf(20.0, it.grams) else 0.0, it.leftoverGrams!!, 1e-9) }
    }

    @Test
    fun deleteMeal() {
        val app = AppDriver().apply { logInDemo() }
        app.click("餐膳紀錄")
        val meal = app.state.meals.first()
        // The first delete button is taken to belong to the first meal. Removal must reach both
        // the screen state and storage.
        app.click("刪除")
        assertTrue(app.state.meals.none { it.id == meal.id })
        assertTrue(LocalStore(app.app).loadMeals("demo_chan").none { it.id == meal.id })
    }

    @Test
    fun mealPlanAndShuffle() {
        val app = AppDriver().apply { logInDemo() }
        app.click("今日適配餐單")
        assertEquals(ActiveOverlay.MEAL_PLAN, app.state.overlay)
        // A snapshot of all visible text, compared after the shuffle.
        val before = app.texts()
        // The tall left zone shows S3's dish with S3's own kcal.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The date is formatted in Locale.US as yyyy-MM-dd, so the digits stay ASCII. This
        // rebuilds the plan the screen should show for today.
        val s3 = NutritionEngine.generateDailyMealPlan(app.state.profile, day).meals.first().s3Item
        // The shown kcal comes from scaling the dish to S3's grams and rounding to a whole number,
        // and it follows the dish name after a middle dot.
        assertTrue(before.contains("${s3.food.nameZh} · ${NutritionEngine.scaleFood(s3.food, s3.grams).kcal.roundToInt()} kcal"))
        app.click("換一組餐單")
        // The first shuffle sets the variant to 1 and must change the shown text.
        assertEquals(1, app.state.mealPlanVariant)
        assertNotEquals(before, app.texts())
    }

    @Test
    fun reportIsSpokenAndStopped() {
        val app = AppDriver().apply { logInDemo() }
        app.click("餐膳紀錄")
        app.click("營養報告")
        assertEquals(ActiveOverlay.REPORT, app.state.overlay)
        app.click("朗讀報告")
        // Robolectric keeps the last TextToSpeech created, and its shadow exposes the spoken text
        // and the stop state.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)   // the engine comes up after the request
        // orEmpty turns a missing utterance into a failed assertion instead of a null error.
        assertTrue(tts.lastSpokenText.orEmpty().isNotBlank())
        app.click("停止朗讀")
        assertTrue(tts.isStopped)
    }
}
