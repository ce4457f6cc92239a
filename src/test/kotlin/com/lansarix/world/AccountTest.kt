/*
 * Drives sign-in, registration, the main tabs and the profile screen under Robolectric as a user
 * would, against the stub API server that AppTestBase sets up. Tests start from the package's
 * launch intent, fill forms through the type and click helpers, and wait on the OkHttp dispatcher
 * with waitUntil or waitToast before checking toasts, started activities and what TokenManager
 * holds. Some checks also call RetrofitClient directly to see how the server treats a stored
 * token.
 */
package com.lansarix.world

import android.content.Intent
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lansarix.world.fragments.MessageFragment
import com.lansarix.world.fragments.ProfileFragment
import com.lansarix.world.fragments.ServiceFragment
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.utils.TokenManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTestBase() {

    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launcher(): LoginActivity {
        // Checks that the package's launch intent targets LoginActivity before building it, so the
        // test starts where the app does.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
    }

    /**
     * Opens the form through the login screen's register link, fills every field with valid values
     * and ticks the agreement before submitting; the caller waits for the outcome.
     */
    private fun register(phone: String, password: String = "secret1"): RegisterActivity {
        val login = launcher()
        login.window.decorView.click(R.id.tv_register)
        val register = next(login, RegisterActivity::class.java)
        register.window.decorView.apply {
            type(R.id.et_orgname, "总部"); type(R.id.et_machineid, "DEV-1"); type(R.id.et_phone, phone)
            type(R.id.et_password, password); type(R.id.et_confirm, password)
            findViewById<android.widget.CheckBox>(R.id.cb_agreement).isChecked = true
            click(R.id.btn_register)
        }
        return register
    }

    @Test
    fun startOpensLoginAndSignedInUserLandsOnMain() {
        val login = launcher()
        listOf(R.id.et_phone, R.id.et_password, R.id.btn_login, R.id.tv_register).forEach { assertNotNull(login.findViewById(it)) }
        // openMain stores a login first, so LoginActivity forwards straight to MainActivity with
        // the service tab shown.
        assertTrue(openMain().screen is ServiceFragment)
    }

    @Test
    fun registerThenLogInAgain() {
        val logged = mutableListOf<String>()
        // Collects every message logged under OkHttpClient's class name for the check at the end.
        val okhttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        okhttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val register = register("13900000001")
        // Registration signs the user in by itself, so waiting for a started activity means
        // waiting for MainActivity to open.
        waitUntil("main screen") { shadowOf(register).peekNextStartedActivity() != null }
        next(register, MainActivity::class.java)
        val tokens = TokenManager(app)
        assertTrue(tokens.isLoggedIn())
        // Code 200 shows the server accepts the stored token.
        assertEquals(200, runBlocking { RetrofitClient.instance.getDepartments("Bearer " + tokens.getToken()) }.body()!!.code)

        tokens.clear()
        val again = register("13900000001")
        // Registering the same phone again is refused, and the button must be usable again
        // afterwards.
        waitToast("该手机号已注册")
        assertTrue(again.btnRegister.isEnabled)

        val login = launcher()
        login.window.decorView.apply { type(R.id.et_phone, "13900000001"); type(R.id.et_password, "wrong1") }
        // A wrong password gets the server's message and opens nothing; the right one then opens
        // MainActivity.
        login.btnLogin.performClick()
        waitToast("手机号或密码错误")
        login.window.decorView.type(R.id.et_password, "secret1")
        login.btnLogin.performClick()
        waitUntil("main screen") { shadowOf(login).peekNextStartedActivity() != null }
        next(login, MainActivity::class.java)
        assertEquals("13900000001", tokens.getUserName())
        // A release build writes neither passwords nor tokens to the log
        assertEquals(listOf<String>(), logged.filter { "secret1" in it || "Bearer" in it })
    }

    @Test
    fun registerChecksRunInOrder() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val form = register.window.decorView
        // Fills the whole form, submits and returns the latest toast, so each call below shows
        // which check fires first.
        fun attempt(org: String, machine: String, phone: String, password: String, confirm: String, agreed: Boolean): String? {
            form.type(R.id.et_orgname, org); form.type(R.id.et_machineid, machine); form.type(R.id.et_phone, phone)
            form.type(R.id.et_password, password); form.type(R.id.et_confirm, confirm)
            form.findViewById<android.widget.CheckBox>(R.id.cb_agreement).isChecked = agreed
            form.click(R.id.btn_register)
            return toast()
        }
        assertEquals("请输入机构名称", attempt(" ", "", "1", "", "", false))
        assertEquals("请输入设备ID", attempt("总部", "", "1", "", "", false))
        // Ten digits fail the phone check, while the eleven-digit number below passes it.
        assertEquals("请输入正确的手机号", attempt("总部", "D", "1390000000", "", "", false))
        // 5 and 33 characters both fall outside 6 to 32, so both get the length message.
        assertEquals("密码长度需为6-32位", attempt("总部", "D", "13900000002", "12345", "", false))
        assertEquals("密码长度需为6-32位", attempt("总部", "D", "13900000002", "x".repeat(33), "", false))
        assertEquals("两次输入的密码不一致", attempt("总部", "D", "13900000002", "123456", "123457", false))
        // Spaces around the first password still pass the match against 123456, so only the
        // agreement check fails.
        assertEquals("请先阅读并同意协议", attempt("总部", "D", "13900000002", " 123456 ", "123456", false))
        assertTrue(register.btnRegister.isEnabled)
    }

    @Test
    fun loginChecksEmptyFields() {
        val login = launcher()
        // Checked in LoginActivity's order, phone first and then password; both return before the
        // button is disabled.
        login.btnLogin.performClick()
        assertEquals("请输入手机号", toast())
        login.window.decorView.type(R.id.et_phone, "13900000003")
        login.btnLogin.performClick()
        assertEquals("请输入密码", toast())
        assertTrue(login.btnLogin.isEnabled)
    }

    @Test
    fun bottomNavigationSwapsTabs() {
        val main = openMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Setting selectedItemId fires MainActivity's listener; idle lets the replace transaction
        // commit before screen is read.
        nav.selectedItemId = R.id.navigation_message
        idle()
        assertTrue(main.screen is MessageFragment)
        nav.selectedItemId = R.id.navigation_profile
        idle()
        assertTrue(main.screen is ProfileFragment)
        nav.selectedItemId = R.id.navigation_service
        idle()
        assertTrue(main.screen is ServiceFragment)
        assertNotNull(main.view.findViewById(R.id.btn_employee))
    }

    @Test
    fun profileShowsUserAndAgreementAndLogsOut() {
        val main = openMain()
        val tokens = TokenManager(app)
        // Captured before logout so the server can be asked about it afterwards.
        val token = tokens.getToken()!!
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        idle()
        val profile = main.view
        assertEquals(tokens.getUserName(), profile.text(R.id.tv_username))
        // The profile shows the stored orgid behind this prefix, not an organisation name.
        assertEquals("机构ID：${tokens.getOrgId()}", profile.text(R.id.tv_orgname))
        profile.click(R.id.ll_about)
        assertEquals("关于我们（开发中）", toast())

        profile.click(R.id.ll_privacy)
        // The privacy entry opens a dialog that its btn_close dismisses.
        val agreement = ShadowDialog.getLatestDialog()
        assertTrue(agreement.isShowing)
        agreement.findViewById<Button>(R.id.btn_close).performClick()
        assertFalse(agreement.isShowing)

        profile.click(R.id.btn_logout)
        dialog().ok()
        waitUntil("login screen") { shadowOf(main).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertFalse(tokens.isLoggedIn())
        // The old token now gets code 401, so logout ended the session on the server as well as
        // clearing it locally.
        assertEquals(401, runBlocking { RetrofitClient.instance.getDepartments("Bearer $token") }.body()!!.code)
    }
}
