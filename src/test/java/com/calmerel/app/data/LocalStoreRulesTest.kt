// Tests LocalStore account rules (register, login, delete, demo seeding), settings tare migration and password hashing.
package com.calmerel.app.data

import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives each test a fresh app, so files saved by one test do not reach the next. The
 * demo seeding check at the top of the demo test relies on this.
 */
@RunWith(RobolectricTestRunner::class)
class LocalStoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)

    /**
     * Returns the failure message, or null when the Result succeeded.
     */
    private fun Result<*>.error() = exceptionOrNull()?.message

    @Test
    fun registerRejectsInvalidInputInOrderAndAcceptsValid() {
        // Checks run in a fixed order and each case fails the first one it reaches. " a " trims to
        // one character, which fails the length check before the empty name and password are even
        // looked at.
        assertEquals("請輸入用戶帳號（至少 2 個字元，例如：cheung78）。", store.registerAccount(" a ", "", "").error())
        assertEquals("用戶帳號請勿包含空白字元。", store.registerAccount("ab c", "", "").error())
        assertEquals("請輸入用戶名／稱呼（例如：張婆婆）。", store.registerAccount("abc", "   ", "1234").error())
        assertEquals("密碼至少需要 4 個字元。", store.registerAccount("abc", "Ann", "123").error())
        // A rejected registration saves no account.
        assertTrue(store.loadAuthState().accounts.none { it.username == "abc" })
        // Username and display name are trimmed. The new account is logged in at once, and its
        // profile is created with the display name.
        val acc = store.registerAccount("  cheung78 ", " 張婆婆 ", "1234").getOrThrow()
        assertEquals("cheung78" to "張婆婆", acc.username to acc.name)
        assertFalse(acc.onboardingCompleted)
        val state = store.loadAuthState()
        assertEquals(acc.id, state.currentUserId)
        assertTrue(state.accounts.any { it.id == acc.id })
        assertEquals("張婆婆", store.loadProfile(acc.id).name)
    }

    @Test
    fun registerRejectsDuplicateUsernameIgnoringCase() {
        store.registerAccount("cheung78", "A", "1234").getOrThrow()
        val dupe = "此用戶帳號已被使用，請換一個帳號名稱。"
        assertEquals(dupe, store.registerAccount("CHEUNG78", "B", "5678").error())
        // "chan" clashes with a seeded demo account even though this test never registered it.
        assertEquals(dupe, store.registerAccount("chan", "C", "5678").error())
        // Exactly one stored account matches, so the uppercase attempt was not saved.
        assertEquals(1, store.loadAuthState().accounts.count { it.username.equals("cheung78", true) })
    }

    @Test
    fun loginChecksUserAndPassword() {
        val acc = store.registerAccount("cheung78", "A", "pass1").getOrThrow()
        store.logout()
        assertEquals("請輸入用戶帳號。", store.loginAccount("  ", "pass1").error())
        assertEquals("找不到此用戶帳號，請確認帳號或先註冊新帳戶。", store.loginAccount("nobody", "pass1").error())
        // Passwords are case-sensitive, and a failed login leaves nobody logged in. The username
        // is trimmed and matched without regard to case.
        assertEquals("密碼不正確，請重新輸入。", store.loginAccount("cheung78", "Pass1").error())
        assertNull(store.loadAuthState().currentUserId)
        assertEquals(acc.id, store.loginAccount(" Cheung78 ", "pass1").getOrThrow().id)
        assertEquals(acc.id, store.loadAuthState().currentUserId)
    }

    @Test
    fun deleteAccountNeedsRightPassword() {
        val acc = store.registerAccount("cheung78", "A", "pass1").getOrThrow()
        // Each account keeps its files under filesDir/users/<id>, and a successful delete removes
        // that folder.
        val dir = File(app.filesDir, "users/${acc.id}")
        assertEquals("找不到目前帳戶。", store.deleteAccount("u_missing", "pass1").error())
        // A wrong password leaves both the account and its folder in place.
        assertEquals("密碼不正確，未刪除帳戶。", store.deleteAccount(acc.id, "wrong").error())
        assertTrue(store.loadAuthState().accounts.any { it.id == acc.id })
        assertTrue(dir.exists())
        assertTrue(store.deleteAccount(acc.id, "pass1").isSuccess)
        val state = store.loadAuthState()
        assertTrue(state.accounts.none { it.id == acc.id })
        assertNull(state.currentUserId)
        assertFalse(dir.exists())
    }

    @Test
    fun demoAccountsAreSeededRepairedAndRestored() {
        // A fresh store seeds the two demo accounts with nobody logged in. demo_chan comes with 8
        // meals.
        val seeded = store.loadAuthState()
        assertEquals(listOf("demo_chan", "demo_wong"), seeded.accounts.map { it.id })
        assertNull(seeded.currentUserId)
        assertEquals(8, store.loadMeals("demo_chan").size)
        assertEquals("demo_wong", store.loginAccount("wong", "Demo1234!").getOrThrow().id)
        val chan = seeded.accounts.first { it.id == "demo_chan" }
        // This account reuses the demo salt and hash and has a blank username, to test the repair
        // step on load.
        val plain = UserAccount(id = "u_x", name = "Ann", username = " ", passwordSalt = chan.passwordSalt,
            passwordHash = chan.passwordHash, createdAt = "")
        // The saved state tampers with demo_chan. On load its username is restored to chan, the
        // email is cleared and onboarding is marked done. The blank username of u_x is filled from
        // its name.
        store.saveAuthState(AuthStateData(listOf(chan.copy(username = "mei", email = "a@b.c", onboardingCompleted = false), plain)))
        val repaired = store.loadAuthState().accounts
        assertEquals(Triple("chan", "", true), repaired[0].let { Triple(it.username, it.email, it.onboardingCompleted) })
        assertEquals("Ann", repaired[1].username)
        // The demo password still works after the repair, because the salt and hash were kept.
        assertEquals("demo_chan", store.loginAccount("chan", "Demo1234!").getOrThrow().id)
        // Restoring adds back only the missing demo account, at the end. demo_chan keeps its place
        // and u_x is kept, and the result is also saved.
        val restored = store.restoreDemoAccounts().accounts.map { it.id }
        assertEquals(listOf("demo_chan", "u_x", "demo_wong"), restored)
        assertEquals(restored, store.loadAuthState().accounts.map { it.id })
        // An unparsable auth file is thrown away and the demo accounts are seeded again.
        File(app.filesDir, "auth_state.json").writeText("not json")
        assertEquals(listOf("demo_chan", "demo_wong"), store.loadAuthState().accounts.map { it.id })
    }

    @Test
    fun loadSettingsMigratesTaresAndResetsView() {
        // Saves the three tares with the customised flag, then returns what loadSettings gives
        // back.
        fun load(s1: Double, s2: Double, s3: Double, custom: Boolean): List<Double> {
            store.saveSettings(AppSettings(bowlTareS1 = s1, bowlTareS2 = s2, bowlTareS3 = s3, bowlTareCustomized = custom))
            return store.loadSettings().run { listOf(bowlTareS1, bowlTareS2, bowlTareS3) }
        }
        val defaults = listOf(46.0, 46.0, 120.0)
        // The old 45/45/76 tares are migrated to the defaults even when marked customised.
        // Uncustomised tares always reset, and customised values that differ from the old set are
        // kept.
        assertEquals(defaults, load(45.0, 45.0, 76.0, true))
        assertEquals(defaults, load(50.0, 50.0, 90.0, false))
        assertEquals(listOf(50.0, 50.0, 90.0), load(50.0, 50.0, 90.0, true))
        // Language survives a reload, but the ROI layout and camera view are reset to their
        // defaults on every load.
        store.saveSettings(AppSettings(language = "en", roiConfig = PlateRoiConfig(s1 = ZoneRoi(0f, 0f, 0.2f, 0.2f)),
            cameraView = CameraViewConfig(2f, 0.5f, -0.5f, 90)))
        val loaded = store.loadSettings()
        assertEquals("en", loaded.language)
        assertEquals(PlateRoiConfig.LEFT_ONE_RIGHT_TWO, loaded.roiConfig)
        assertEquals(CameraViewConfig(), loaded.cameraView)
        // An unparsable settings file gives default AppSettings.
        File(app.filesDir, "settings.json").writeText("{broken")
        assertEquals(AppSettings(), store.loadSettings())
    }

    @Test
    fun passwordHashUsesRandomSaltAndVerifies() {
        // A new random salt on each call means the same password gives different hashes.
        val (salt1, hash1) = store.hashPassword("secret")
        val (salt2, hash2) = store.hashPassword("secret")
        assertNotEquals(salt1, salt2)
        assertNotEquals(hash1, hash2)
        assertNotEquals("secret", hash1)
        // Both values are stored as Base64 without line breaks: a 16-byte salt and a 32-byte hash.
        assertEquals(16, Base64.decode(salt1, Base64.NO_WRAP).size)
        assertEquals(32, Base64.decode(hash1, Base64.NO_WRAP).size)
        // Passing an existing salt reproduces the same hash, which is how verification compares.
        assertEquals(salt1 to hash1, store.hashPassword("secret", salt1))
        val acc = UserAccount(id = "u", name = "n", passwordSalt = salt1, passwordHash = hash1, createdAt = "")
        assertTrue(store.verifyPassword("secret", acc))
        assertFalse(store.verifyPassword("Secret", acc))
        // Verification hashes with the account's stored salt, so a different salt fails even with
        // the right password.
        assertFalse(store.verifyPassword("secret", acc.copy(passwordSalt = salt2)))
    }
}
