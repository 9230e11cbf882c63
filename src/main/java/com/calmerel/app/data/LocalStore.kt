/*
 * Stores app state as JSON files in the app's private files directory: one auth file with all
 * accounts and the current user id, one settings file, and a folder per user holding a health
 * profile, a meal list and meal photos. The account methods (register, login, rename, onboarding,
 * logout, delete) each reload the auth state through loadAuthState, change a copy and save the
 * whole file back. loadAuthState creates two demo accounts with profiles and sample meals when the
 * auth file is missing or cannot be decoded, and repairs stored demo entries on later reads.
 * Passwords are kept as a Base64 salt plus a PBKDF2-HMAC-SHA256 hash. Model lookup scans several
 * storage folders for a large .task file.
 */
package com.calmerel.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.util.Base64
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps nothing in memory apart from the JSON settings. Every load reads its file again, and every
 * save rewrites the whole file.
 */
class LocalStore(private val context: Context) {

    /**
     * ignoreUnknownKeys lets files with extra fields still decode. encodeDefaults writes fields
     * that hold default values, so saved files list every property.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * These getters build a new File on each access. Reading usersRootDir also creates the users
     * folder, so the per-user paths below always have a parent folder.
     */
    private val authFile get() = File(context.filesDir, "auth_state.json")
    private val settingsFile get() = File(context.filesDir, "settings.json")
    private val usersRootDir get() = File(context.filesDir, "users").also { it.mkdirs() }

    /**
     * The internal models folder is created on demand. It is the last fallback in both
     * preferredDownloadDir and findAvailableModelPath.
     */
    fun getModelsDir(): File = File(context.filesDir, "models").also { it.mkdirs() }

    /**
     * Returns null when app-specific external storage is unavailable, and callers then fall back
     * to getModelsDir.
     */
    fun getExternalModelsDir(): File? = context.getExternalFilesDir("models")?.also { it.mkdirs() }

    /**
     * This folder is not created here. preferredDownloadDir creates it, and only when all-files
     * access is allowed.
     */
    fun getPublicDownloadCalmerelDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Calmerel")

    fun getPublicDownloadDir(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    fun getPublicDocumentsCalmerelDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Calmerel")

    /**
     * Below API level R there is no all-files permission to check, so this returns true. From R
     * on, the result depends on the user granting external storage manager access.
     */
    fun hasAllFilesAccess(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /**
     * Order of preference: the public Downloads subfolder when access is allowed and the folder
     * exists or can be made, then the app-specific external models folder, then the internal one.
     * For example, on API 30 without the permission it returns the external app folder if that is
     * available.
     */
    fun preferredDownloadDir(): File {
        if (hasAllFilesAccess()) {
            val pub = getPublicDownloadCalmerelDir()
            if (pub.exists() || pub.mkdirs()) return pub
        }
        return getExternalModelsDir() ?: getModelsDir()
    }

    /**
     * Every per-user path goes through here, and this call creates the folder, so later profile or
     * meal writes do not fail on a missing directory. userId is used directly as the folder name.
     */
    private fun userDir(userId: String): File = File(usersRootDir, userId).also { it.mkdirs() }
    private fun profileFile(userId: String): File = File(userDir(userId), "health_profile.json")
    private fun mealsFile(userId: String): File = File(userDir(userId), "meals.json")
    private fun photosDir(userId: String): File = File(userDir(userId), "photos").also { it.mkdirs() }
    /**
     * If this marker file exists, demo meals were already written for the user.
     * ensureDemoChanSeededMeals checks it before reseeding.
     */
    private fun demoSeedMarkerFile(userId: String): File = File(userDir(userId), ".demo_meals_seeded_v2")

    // ---- Password helpers ----
    fun hashPassword(password: String, existingSaltBase64: String? = null): Pair<String, String> {
        // With no stored salt, a fresh random 16-byte salt is made. With a stored salt, it is
        // decoded so the same password gives the same hash. The result pair is (salt, hash), both
        // in Base64.
        val saltBytes = existingSaltBase64?.let { Base64.decode(it, Base64.NO_WRAP) } ?: run {
            val random = SecureRandom()
            ByteArray(16).also { random.nextBytes(it) }
        }
        // PBKDF2 with 60,000 iterations and 256-bit output gives a 32-byte hash, which is 44
        // characters in Base64.
        val spec = PBEKeySpec(password.toCharArray(), saltBytes, 60_000, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val hashBytes = factory.generateSecret(spec).encoded
        return Base64.encodeToString(saltBytes, Base64.NO_WRAP) to Base64.encodeToString(hashBytes, Base64.NO_WRAP)
    }

    /**
     * Rehashes the attempt with the account's stored salt and compares the two Base64 strings as
     * UTF-8 bytes using MessageDigest.isEqual.
     */
    fun verifyPassword(password: String, account: UserAccount): Boolean {
        val computed = hashPassword(password, account.passwordSalt).second
        return MessageDigest.isEqual(
            computed.toByteArray(Charsets.UTF_8),
            account.passwordHash.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * A local time string to the minute, used for createdAt fields.
     */
    private fun nowString(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

    // 範例帳戶：陳美玲（高血壓/糖尿病/骨質疏鬆，已完成 onboarding）、黃伯（高血壓/腎功能障礙/肌少症）
    private fun createSeedDemoAccounts(): List<UserAccount> {
        // Each demo account gets its own random salt, so the two stored hashes differ even though
        // both use the same password.
        val (chanSalt, chanHash) = hashPassword("Demo1234!")
        val (wongSalt, wongHash) = hashPassword("Demo1234!")
        val created = nowString()
        val chan = UserAccount(
            id = "demo_chan",
            name = "陳美玲",
            username = "chan",
            email = "",
            role = "elder",
            passwordSalt = chanSalt,
            passwordHash = chanHash,
            createdAt = created,
            onboardingCompleted = true,
            isDemo = true
        )
        val wong = UserAccount(
            id = "demo_wong",
            name = "黃伯",
            username = "wong",
            email = "",
            role = "elder",
            passwordSalt = wongSalt,
            passwordHash = wongHash,
            createdAt = created,
            onboardingCompleted = true,
            isDemo = true
        )

        // Profiles are written only when absent, so a user's edits to a demo profile survive later
        // seeding through loadAuthState or restoreDemoAccounts.
        if (!profileFile(chan.id).exists()) {
            saveProfile(chan.id, HealthProfile(
                name = "陳美玲",
                age = 78,
                sex = "female",
                heightCm = 156.0,
                weightKg = 54.0,
                activityLevel = "low",
                chewingIssue = true,
                swallowingIssue = false,
                conditions = listOf("hypertension", "diabetes", "osteoporosis"),
                restrictions = listOf(
                    DietaryRestriction(kind = "allergy", name = "花生", notes = "嚴重過敏"),
                    DietaryRestriction(kind = "avoidance", name = "牛肉", notes = "個人習慣")
                )
            ))
        }
        if (!profileFile(wong.id).exists()) {
            saveProfile(wong.id, HealthProfile(
                name = "黃伯",
                age = 84,
                sex = "male",
                heightCm = 166.0,
                weightKg = 58.0,
                activityLevel = "low",
                chewingIssue = false,
                swallowingIssue = true,
                conditions = listOf("hypertension", "ckd", "sarcopenia"),
                restrictions = listOf(
                    DietaryRestriction(kind = "allergy", name = "蝦", notes = "海鮮過敏")
                )
            ))
        }

        // 一次性資料遷移：舊版單一帳戶的 meals.json → 陳美玲
        val legacyMeals = File(context.filesDir, "meals.json")
        // Copies an old top-level meals file into demo_chan's folder, but only when demo_chan has
        // no meals file yet. A failed copy is ignored, and the old file is left in place.
        val chanMealsFile = mealsFile(chan.id)
        if (legacyMeals.exists() && !chanMealsFile.exists()) {
            runCatching { legacyMeals.copyTo(chanMealsFile) }
        }

        // This runs after the migration, so migrated meals count as existing data when deciding
        // whether to seed.
        ensureDemoChanSeededMeals(force = false)

        // The accounts are returned but not saved here; each caller saves the auth state itself.
        return listOf(chan, wong)
    }

    /**
     * Builds eight fixed meals spread over today and the three previous days, each with three
     * plate zones. Times are relative to the current clock, so the data always looks recent.
     */
    private fun buildRichDemoMealsForChan(): List<MealRecord> {
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.US)
        fun makeMeal(
            id: String,
            mealType: MealType,
            daysAgo: Int,
            hour: Int,
            minute: Int,
            s1DishId: String,
            s1Grams: Double,
            s2DishId: String,
            s2Grams: Double,
            s3DishId: String,
            s3Grams: Double,
            summaryZh: String,
            s1Left: Double? = null,
            s2Left: Double? = null,
            s3Left: Double? = null
        ): MealRecord {
            // Starts from now, steps back daysAgo calendar days and sets the clock time in the
            // device time zone. For example, daysAgo=1, hour=18, minute=45 gives yesterday at
            // 18:45:00.000.
            val cal = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, -daysAgo)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val date = cal.time
            // 找不到的菜式代號退回目錄中的第一道菜
            val s1Dish = DishCatalog.byId[s1DishId] ?: DishCatalog.allDishes.first()
            val s2Dish = DishCatalog.byId[s2DishId] ?: DishCatalog.allDishes.first()
            val s3Dish = DishCatalog.byId[s3DishId] ?: DishCatalog.allDishes.first()
            // A meal gets a leftover time only if at least one zone was given a leftover weight.
            // Today's lunch has none, so its last argument is null.
            val hasLeft = s1Left != null || s2Left != null || s3Left != null
            // 有剩食資料時，剩食記錄時間設為用餐後 35 分鐘
            val recordedAt = if (hasLeft) {
                // Works on a clone so the meal's own date is not shifted. Breakfast at 08:15 gives
                // a leftover time of 08:50.
                val afterCal = (cal.clone() as Calendar).apply { add(Calendar.MINUTE, 35) }
                timeFmt.format(afterCal.time)
            } else null
            // Arguments are positional and follow MealRecord's constructor order: id, meal type
            // key, epoch millis, day text, time text, a null, plate weights, zone items, summary,
            // source label and leftover time.
            return MealRecord(
                id,
                mealType.key,
                date.time,
                dayFmt.format(date),
                timeFmt.format(date),
                null,
                PlateWeights(s1Grams, s2Grams, s3Grams, true),
                listOf(
                    MealItemRecord(PlateZone.ZONE_1.key, s1Dish, s1Grams, 0.94, leftoverGrams = s1Left),
                    MealItemRecord(PlateZone.ZONE_2.key, s2Dish, s2Grams, 0.92, leftoverGrams = s2Left),
                    MealItemRecord(PlateZone.ZONE_3.key, s3Dish, s3Grams, 0.95, leftoverGrams = s3Left)
                ),
                summaryZh,
                "本地 AI 分區視覺辨識",
                recordedAt
            )
        }

        // 陳美玲：合併「今日多餐」+「最近幾天飲食紀錄」，共 8 筆，適合展示攝影分區與剩食回填
        return listOf(
            // 今天：早餐 / 午餐
            makeMeal(
                id = "demo_chan_today_bf",
                mealType = MealType.BREAKFAST, daysAgo = 0, hour = 8, minute = 15,
                s1DishId = "dish_oat_porridge", s1Grams = 180.0, s2DishId = "dish_steamed_egg", s2Grams = 110.0, s3DishId = "dish_steamed_tofu", s3Grams = 100.0,
                s1Left = 18.0, s2Left = 6.0, s3Left = 8.0,
                summaryZh = "早餐以燕麥粥配蒸水蛋及蒸豆腐，質感軟滑容易咀嚼，鈣質與優質蛋白充足且升糖平穩。"
            ),
            makeMeal(
                id = "demo_chan_today_lunch",
                mealType = MealType.LUNCH, daysAgo = 0, hour = 12, minute = 30,
                s1DishId = "dish_white_rice", s1Grams = 140.0, s2DishId = "dish_steamed_fish", s2Grams = 110.0, s3DishId = "dish_garlic_choy", s3Grams = 120.0,
                summaryZh = "午餐清蒸鱸魚配蒜蓉炒菜心提供充足蛋白質與纖維，但白飯屬高升糖主食，建議晚餐改用糙米或藜麥並補鈣。"
            ),
            // 昨天：晚餐 / 午餐 / 早餐
            makeMeal(
                id = "demo_chan_d1_dinner",
                mealType = MealType.DINNER, daysAgo = 1, hour = 18, minute = 45,
                s1DishId = "dish_white_rice", s1Grams = 130.0, s2DishId = "dish_salted_fish_pork", s2Grams = 90.0, s3DishId = "dish_broccoli_garlic", s3Grams = 100.0,
                s1Left = 58.0, s2Left = 36.0, s3Left = 52.0,
                summaryZh = "偵測到鹹魚蒸肉餅鈉含量明顯偏高，對高血壓構成風險；另西蘭花莖部偏硬，建議切細煮軟。"
            ),
            makeMeal(
                id = "demo_chan_d1_lunch",
                mealType = MealType.LUNCH, daysAgo = 1, hour = 12, minute = 20,
                s1DishId = "dish_quinoa_rice", s1Grams = 140.0, s2DishId = "dish_fish_tofu", s2Grams = 130.0, s3DishId = "dish_spinach_soup", s3Grams = 120.0,
                s1Left = 18.0, s2Left = 12.0, s3Left = 14.0,
                summaryZh = "藜麥飯配魚肉釀豆腐及上湯菠菜，低升糖、高鈣高纖且軟身易嚼，是非常理想的長者餐配搭。"
            ),
            makeMeal(
                id = "demo_chan_d1_bf",
                mealType = MealType.BREAKFAST, daysAgo = 1, hour = 8, minute = 5,
                s1DishId = "dish_pumpkin_congee", s1Grams = 220.0, s2DishId = "dish_minced_pork_tofu", s2Grams = 110.0, s3DishId = "dish_yogurt_cup", s3Grams = 100.0,
                s1Left = 32.0, s2Left = 10.0, s3Left = 8.0,
                summaryZh = "南瓜小米粥配肉碎蒸豆腐與乳酪杯，鈣質豐富且入口綿滑，有助維持骨骼與肌肉健康。"
            ),
            // 前天：晚餐 / 午餐
            makeMeal(
                id = "demo_chan_d2_dinner", mealType = MealType.DINNER, daysAgo = 2, hour = 18, minute = 30,
                s1DishId = "dish_brown_rice", s1Grams = 130.0, s2DishId = "dish_salmon", s2Grams = 100.0, s3DishId = "dish_garlic_choy", s3Grams = 130.0,
                s1Left = 22.0, s2Left = 10.0, s3Left = 18.0,
                summaryZh = "蒸三文魚富含優質蛋白及護心脂肪酸，配糙米飯與菜心令血糖與血壓均保持平穩。"
            ),
            makeMeal(
                id = "demo_chan_d2_lunch", mealType = MealType.LUNCH, daysAgo = 2, hour = 12, minute = 40,
                s1DishId = "dish_brown_rice", s1Grams = 130.0, s2DishId = "dish_chicken_mushroom", s2Grams = 110.0, s3DishId = "dish_okra", s3Grams = 100.0,
                s1Left = 34.0, s2Left = 22.0, s3Left = 32.0,
                summaryZh = "冬菇蒸雞配糙米飯與白灼秋葵整體營養良好，提醒秋葵宜切細煮軟方便咀嚼。"
            ),
            // 大前天：晚餐
            makeMeal(
                id = "demo_chan_d3_dinner", mealType = MealType.DINNER, daysAgo = 3, hour = 18, minute = 20,
                s1DishId = "dish_fish_congee", s1Grams = 240.0, s2DishId = "dish_steamed_tofu", s2Grams = 110.0, s3DishId = "dish_water_spinach", s3Grams = 110.0,
                s1Left = 26.0, s2Left = 10.0, s3Left = 10.0,
                summaryZh = "魚片粥配蒸豆腐及蒜蓉通菜清淡少鈉、補鈣充足，十分適合長者晚間消化。"
            )
        )
    }

    /**
     * Overwrites demo_chan's meals in three cases: when forced; when there is no marker and no
     * meals; or when there is no marker and no stored meal has leftover data. For example,
     * migrated legacy meals without leftovers and no marker are replaced by the eight sample
     * meals. Once the marker is written, calls that are not forced leave meals alone.
     */
    private fun ensureDemoChanSeededMeals(force: Boolean = false) {
        val userId = "demo_chan"
        val marker = demoSeedMarkerFile(userId)
        val existing = loadMeals(userId)
        val needsLeftoverReseed = !marker.exists() && existing.isNotEmpty() && existing.none { it.hasLeftoverData }
        if (force || (!marker.exists() && existing.isEmpty()) || needsLeftoverReseed) {
            saveMeals(userId, buildRichDemoMealsForChan())
            // If the marker write fails, the conditions above stay true, and a later call seeds
            // again.
            runCatching { marker.writeText("seeded_v2") }
        }
    }

    /**
     * If the auth file is missing, it seeds the demo accounts with no current user, saves them and
     * returns them.
     */
    fun loadAuthState(): AuthStateData {
        if (!authFile.exists()) {
            val seeded = AuthStateData(createSeedDemoAccounts(), null)
            saveAuthState(seeded)
            return seeded
        }
        val parsed = runCatching {
            json.decodeFromString<AuthStateData>(authFile.readText())
        }.getOrElse {
            val seeded = AuthStateData(createSeedDemoAccounts(), null)
            saveAuthState(seeded)
            return seeded
        }
        // Tracks whether any account was rewritten, so the file is saved only when something
        // changed.
        var changed = false
        val migratedAccounts = parsed.accounts.map { acc ->
            when {
                // A demo account with a changed username or a non-blank email is reset to its
                // fixed username, an empty email and completed onboarding. Its other fields,
                // including the password, are kept.
                acc.id == "demo_chan" && (acc.username != "chan" || acc.email.isNotBlank()) -> {
                    changed = true
                    acc.copy(username = "chan", email = "", onboardingCompleted = true)
                }
                acc.id == "demo_wong" && (acc.username != "wong" || acc.email.isNotBlank()) -> {
                    changed = true
                    acc.copy(username = "wong", email = "", onboardingCompleted = true)
                }
                // A non-demo account with a blank username gets its display name as its username.
                // when takes the first matching branch.
                acc.username.isBlank() -> {
                    changed = true
                    acc.copy(username = acc.name)
                }
                else -> acc
            }
        }
        // Runs on every load while demo_chan exists. Even with the marker present, this still
        // reads demo_chan's meals file.
        if (migratedAccounts.any { it.id == "demo_chan" }) {
            ensureDemoChanSeededMeals(force = false)
        }
        val result = if (changed) parsed.copy(accounts = migratedAccounts) else parsed
        if (changed) saveAuthState(result)
        return result
    }

    /**
     * Replaces the whole auth file without merging with what is on disk.
     */
    fun saveAuthState(state: AuthStateData) {
        authFile.writeText(json.encodeToString(state))
    }

    /**
     * Adds back any demo account that is missing both by id and by display name, ignoring case. An
     * existing account with a demo's name therefore stops that demo from being added.
     */
    fun restoreDemoAccounts(): AuthStateData {
        val state = loadAuthState()
        // This hashes two passwords and may write demo profiles even when both demo accounts
        // already exist.
        val demoAccounts = createSeedDemoAccounts()
        val accounts = state.accounts.toMutableList()
        demoAccounts.forEach { demo ->
            val exists = accounts.any { it.id == demo.id || it.name.equals(demo.name, true) }
            if (!exists) accounts.add(demo)
        }
        // 確保陳美玲（範例帳戶）有豐富的多日飲食資料可直接瀏覽
        ensureDemoChanSeededMeals(force = true)
        return state.copy(accounts = accounts).also(::saveAuthState)
    }

    fun registerAccount(
        username: String,
        displayName: String,
        password: String
    ): Result<UserAccount> {
        // Checks run in order and return the first failure: a trimmed username of at least 2
        // characters, no whitespace inside it, a non-empty name, and a password of at least 4
        // characters. The password is not trimmed.
        val cleanUsername = username.trim()
        val cleanName = displayName.trim()
        if (cleanUsername.length < 2) {
            return Result.failure(IllegalArgumentException("請輸入用戶帳號（至少 2 個字元，例如：cheung78）。"))
        }
        if (cleanUsername.any { it.isWhitespace() }) {
            return Result.failure(IllegalArgumentException("用戶帳號請勿包含空白字元。"))
        }
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("請輸入用戶名／稱呼（例如：張婆婆）。"))
        }
        if (password.length < 4) return Result.failure(IllegalArgumentException("密碼至少需要 4 個字元。"))

        val state = loadAuthState()
        // Compares against every account's loginIdentifier, ignoring case, so "Cheung78" clashes
        // with "cheung78".
        if (state.accounts.any { it.loginIdentifier.equals(cleanUsername, ignoreCase = true) }) {
            return Result.failure(IllegalArgumentException("此用戶帳號已被使用，請換一個帳號名稱。"))
        }
        val (salt, hash) = hashPassword(password)
        // The id is "u_" plus the first 12 characters of a random UUID string. That is 8 hex
        // digits, a hyphen and 3 more hex digits, for example "u_1b4e28ba-2fa".
        val account = UserAccount(
            id = "u_" + UUID.randomUUID().toString().take(12),
            name = cleanName,
            username = cleanUsername,
            email = "",
            role = "elder",
            passwordSalt = salt,
            passwordHash = hash,
            createdAt = nowString(),
            onboardingCompleted = false,
            isDemo = false
        )
        // A placeholder profile and an empty meal list are written before the auth file. The
        // user's folder therefore already exists when the account becomes current.
        saveProfile(account.id, HealthProfile(
            name = cleanName,
            age = 70,
            sex = "female",
            heightCm = 160.0,
            weightKg = 55.0,
            activityLevel = "low",
            chewingIssue = false,
            swallowingIssue = false,
            conditions = emptyList(),
            restrictions = emptyList()
        ))
        saveMeals(account.id, emptyList())
        // Registering also logs the new account in by making it the current user.
        saveAuthState(state.copy(accounts = state.accounts + account, currentUserId = account.id))
        return Result.success(account)
    }

    /**
     * Matches the trimmed key against loginIdentifier, or against a non-blank email, ignoring
     * case. The first account in list order wins, and the password is used exactly as typed.
     */
    fun loginAccount(username: String, password: String): Result<UserAccount> {
        val key = username.trim()
        if (key.isEmpty()) return Result.failure(IllegalArgumentException("請輸入用戶帳號。"))
        val state = loadAuthState()
        val account = state.accounts.firstOrNull {
            it.loginIdentifier.equals(key, ignoreCase = true) ||
                (it.email.isNotBlank() && it.email.equals(key, ignoreCase = true))
        }
        if (account == null) return Result.failure(IllegalArgumentException("找不到此用戶帳號，請確認帳號或先註冊新帳戶。"))
        if (!verifyPassword(password, account)) return Result.failure(IllegalArgumentException("密碼不正確，請重新輸入。"))
        // A successful login changes only currentUserId in the saved state.
        saveAuthState(state.copy(currentUserId = account.id))
        return Result.success(account)
    }

    /**
     * 標記 onboarding 完成,並可一併更新顯示名稱(從健康問卷填寫的姓名)。
     */
    fun markOnboardingCompleted(userId: String, updatedDisplayName: String? = null): AuthStateData {
        // An unknown userId leaves all accounts unchanged, but the state is still saved. A null or
        // blank name keeps the current name.
        val state = loadAuthState()
        val cleanName = updatedDisplayName?.trim().orEmpty()
        val accounts = state.accounts.map { acc ->
            if (acc.id == userId) acc.copy(
                onboardingCompleted = true,
                name = if (cleanName.isNotEmpty()) cleanName else acc.name
            )
            else acc
        }
        return state.copy(accounts = accounts).also(::saveAuthState)
    }

    /**
     * A blank new name returns the loaded state without saving.
     */
    fun updateAccountDisplayName(userId: String, newName: String): AuthStateData {
        val cleanName = newName.trim()
        val state = loadAuthState()
        if (cleanName.isEmpty()) return state
        val accounts = state.accounts.map { acc ->
            if (acc.id == userId) acc.copy(name = cleanName) else acc
        }
        return state.copy(accounts = accounts).also(::saveAuthState)
    }

    /**
     * Clears only the current user. Accounts and per-user files stay.
     */
    fun logout() {
        saveAuthState(loadAuthState().copy(currentUserId = null))
    }

    /**
     * Needs the account's password. The user's folder with profile, meals and photos is deleted
     * first. If that delete fails, the error is ignored and the account is still removed.
     */
    fun deleteAccount(userId: String, password: String): Result<Unit> {
        val state = loadAuthState()
        val account = state.accounts.firstOrNull { it.id == userId }
            ?: return Result.failure(IllegalArgumentException("找不到目前帳戶。"))
        if (!verifyPassword(password, account)) return Result.failure(IllegalArgumentException("密碼不正確，未刪除帳戶。"))
        runCatching { userDir(userId).deleteRecursively() }
        val accounts = state.accounts.filterNot { it.id == userId }
        // The current user is cleared only if it was the deleted account.
        val nextCurrent = if (state.currentUserId == userId) null else state.currentUserId
        saveAuthState(state.copy(accounts = accounts, currentUserId = nextCurrent))
        return Result.success(Unit)
    }

    /**
     * Directories are collected in priority order, but the pick ignores that order. Among readable
     * ".task" files larger than 1 MiB (1,048,576 bytes) in any of them, the most recently modified
     * file wins. Returns null when no file qualifies.
     */
    fun findAvailableModelPath(): String? {
        val dirs = buildList {
            if (hasAllFilesAccess()) {
                add(getPublicDownloadCalmerelDir())
                add(getPublicDownloadDir())
                add(getPublicDocumentsCalmerelDir())
            }
            getExternalModelsDir()?.let(::add)
            add(getModelsDir())
        }
        return dirs
            .flatMap { dir ->
                runCatching {
                    // listFiles returns null for a missing or unreadable folder, and only
                    // top-level files are checked. Errors while listing count as an empty folder.
                    dir.listFiles()
                        ?.filter { it.isFile && it.canRead() && it.name.endsWith(".task", ignoreCase = true) && it.length() > 1024 * 1024 }
                        .orEmpty()
                }.getOrDefault(emptyList())
            }
            .maxByOrNull { it.lastModified() }
            ?.absolutePath
    }

    /**
     * Always overrides some saved values: the left-one-right-two zone
     * layout is used, and the camera view is reset to zoom 1 with no pan and no rotation. A read
     * or parse error returns a plain AppSettings() without these overrides.
     */
    fun loadSettings(): AppSettings = runCatching {
        val raw = if (settingsFile.exists()) {
            json.decodeFromString<AppSettings>(settingsFile.readText())
        } else AppSettings()
        // The tare triple 45/45/76 is treated as an old default. Custom tares are kept only when
        // bowlTareCustomized is set and they differ from that triple. For example, customized
        // 50/50/90 is kept, while values that are not customized become 46/46/120.
        val oldDefaultTare = raw.bowlTareS1 == 45.0 && raw.bowlTareS2 == 45.0 && raw.bowlTareS3 == 76.0
        val useCustomTare = raw.bowlTareCustomized && !oldDefaultTare
        raw.copy(
            roiConfig = PlateRoiConfig.LEFT_ONE_RIGHT_TWO,
            cameraView = CameraViewConfig(
                zoom = 1.0f,
                panX = 0f,
                panY = 0f,
                rotationDeg = 0
            ),
            bowlTareS1 = if (useCustomTare) raw.bowlTareS1 else AppSettings.DEFAULT_BOWL_TARE_S1,
            bowlTareS2 = if (useCustomTare) raw.bowlTareS2 else AppSettings.DEFAULT_BOWL_TARE_S2,
            bowlTareS3 = if (useCustomTare) raw.bowlTareS3 else AppSettings.DEFAULT_BOWL_TARE_S3
        )
    }.getOrElse { AppSettings() }

    fun saveSettings(settings: AppSettings) {
        settingsFile.writeText(json.encodeToString(settings))
    }

    /**
     * A missing or unreadable profile gives a new HealthProfile named defaultName. That profile is
     * not saved.
     */
    fun loadProfile(userId: String, defaultName: String = "長者"): HealthProfile = runCatching {
        val file = profileFile(userId)
        if (file.exists()) json.decodeFromString<HealthProfile>(file.readText()) else HealthProfile(name = defaultName)
    }.getOrElse { HealthProfile(name = defaultName) }

    fun saveProfile(userId: String, profile: HealthProfile) {
        profileFile(userId).writeText(json.encodeToString(profile))
    }

    /**
     * Returns meals newest first. A file that cannot be decoded reads as an empty list.
     */
    fun loadMeals(userId: String): List<MealRecord> = runCatching {
        val file = mealsFile(userId)
        if (file.exists()) json.decodeFromString<List<MealRecord>>(file.readText())
            .sortedByDescending { it.timestampMillis }
        else emptyList()
    }.getOrElse { emptyList() }

    fun saveMeals(userId: String, meals: List<MealRecord>) {
        // Sorting on write too keeps the file in the same order that loadMeals returns.
        val sorted = meals.sortedByDescending { it.timestampMillis }
        mealsFile(userId).writeText(json.encodeToString(sorted))
    }

    /** 把快照以 JPEG 存到本機檔案，回傳檔案路徑。 */
    @Throws(IOException::class)
    fun savePhoto(userId: String, bitmap: Bitmap, mealId: String): String {
        // The file name comes from mealId, so saving again for the same meal replaces the earlier
        // photo. JPEG quality is 88 of 100.
        val file = File(photosDir(userId), "meal_$mealId.jpg")
        file.outputStream().use { os -> bitmap.compress(Bitmap.CompressFormat.JPEG, 88, os) }
        return file.absolutePath
    }

    /**
     * Returns null for a blank path, a missing file or a decode that throws.
     * BitmapFactory.decodeFile also returns null for data it cannot decode.
     */
    fun loadPhoto(path: String?): Bitmap? {
        if (path.isNullOrBlank()) return null
        val file = File(path)
        if (!file.exists()) return null
        return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }

    /**
     * Blank paths are skipped, and any failure to delete is ignored.
     */
    fun deletePhoto(path: String?) {
        if (path.isNullOrBlank()) return
        runCatching { File(path).delete() }
    }
}
