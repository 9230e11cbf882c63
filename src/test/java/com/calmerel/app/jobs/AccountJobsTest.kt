// Account jobs driven from the real MainActivity: language, log in/out, register, onboarding, delete account, restore demo.
package com.calmerel.app.jobs

import com.calmerel.app.AppDriver
import com.calmerel.app.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tests act on the UI by visible labels. Each checks both app.state and what a fresh LocalStore
 * reads back from the saved files.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Created lazily, so the activity starts the first time a test touches app.
     */
    private val app by lazy { AppDriver() }
    /**
     * A new LocalStore on every access, so assertions read what was saved and not what is held in
     * memory.
     */
    private val store get() = LocalStore(app.app)

    @Test
    fun switchesLanguage() {
        app.click("English")
        assertEquals("en", app.state.settings.language)
        assertEquals("en", store.loadSettings().language)
        // Visible text switches to English as well as the saved setting.
        assertTrue(app.texts().contains("Log in or create an account"))
    }

    @Test
    fun logsInAndOut() {
        // The demo login goes to demo_chan, and that account has finished onboarding.
        app.logInDemo()
        assertFalse(app.state.showOnboarding)
        assertEquals("demo_chan", store.loadAuthState().currentUserId)
        app.click("健康與設定")
        app.click("登出")
        assertNull(app.state.currentUser)
        assertNull(store.loadAuthState().currentUserId)
    }

    @Test
    fun registerRefusesMismatchedConfirmationThenCreatesAccount() {
        // The confirmation differs from the password, so the first attempt must fail without
        // saving anything.
        app.type("帳號", "lee88")
        app.type("顯示名稱", "李太")
        app.type("密碼", "abcd")
        app.type("確認密碼", "abce")
        app.click("註冊")
        assertNull(app.state.currentUser)
        assertNotNull(app.state.errorBanner)
        assertTrue(store.loadAuthState().accounts.none { it.username == "lee88" })
        // Only the confirmation is retyped. The other fields keep their values.
        app.type("確認密碼", "abcd")
        app.click("註冊")
        assertEquals("lee88", app.state.currentUser?.username)
        assertTrue(app.state.showOnboarding)
    }

    @Test
    fun onboardingSkipReopenAndComplete() {
        // Registering through the view model skips typing, and a new account opens onboarding.
        app.vm.register("lee88", "李太", "abcd", "abcd")
        app.click("略過引導")
        assertFalse(app.state.showOnboarding)
        val id = app.state.currentUser!!.id
        // Skipping still marks onboarding as completed in the saved account.
        assertTrue(store.loadAuthState().accounts.first { it.id == id }.onboardingCompleted)
        app.click("健康與設定")
        app.click("重新健康引導")
        assertTrue(app.state.showOnboarding)
        // The steps are filled in the order the screens appear. The name and weight are typed
        // before moving on.
        app.type("姓名", "李太太")
        app.type("體重（公斤）", "48")
        app.click("下一步：健康")
        app.click("下一步：忌口")
        app.type("食物名稱", "花生")
        app.click("新增忌口")
        // Finishing saves the profile, which is read back from the store below.
        app.click("完成並開始")
        assertFalse(app.state.showOnboarding)
        val saved = store.loadProfile(id)
        assertEquals("李太太", saved.name)
        assertEquals(48.0, saved.weightKg, 0.0)
        assertEquals(listOf("花生"), saved.restrictions.map { it.name })
    }

    @Test
    fun deleteAccountNeedsPasswordAndDemoCanBeRestored() {
        app.logInDemo()
        app.click("健康與設定")
        // A wrong password keeps the user logged in and shows an error banner.
        app.type("輸入密碼以刪除帳戶", "wrong")
        app.click("永久刪除帳戶")
        assertEquals("demo_chan", app.state.currentUser?.id)
        assertNotNull(app.state.errorBanner)
        app.type("輸入密碼以刪除帳戶", "Demo1234!")
        app.click("永久刪除帳戶")
        assertNull(app.state.currentUser)
        assertTrue(store.loadAuthState().accounts.none { it.id == "demo_chan" })
        // Restoring works from the log-in screen and puts demo_chan back into the account list.
        app.click("還原示範帳戶")
        assertTrue(app.state.availableAccounts.any { it.id == "demo_chan" })
    }
}
