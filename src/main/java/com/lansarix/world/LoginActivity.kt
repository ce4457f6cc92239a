/*
 * Shows the phone-and-password sign-in form, or skips it when TokenManager already reports a
 * stored login. A tap on the login button checks both fields, disables the button and sends
 * loginByPassword on lifecycleScope. A body code of 200 with data saves token, user id, user name
 * and orgid through TokenManager and moves on to MainActivity. openMain always finishes this
 * activity, so Back from the main screen does not return to the form.
 */
package com.lansarix.world

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.utils.TokenManager
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    /**
     * Not private: AccountTest presses this button and reads isEnabled on it directly.
     */
    lateinit var btnLogin: Button
    lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the login check, since that check and a later successful login both need
        // it.
        tokenManager = TokenManager(this)

        // 已登录则直接进入主页
        if (tokenManager.isLoggedIn()) {
            // Returns before setContentView, so on this path the view fields stay uninitialised
            // and must not be read.
            openMain()
            return
        }
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.et_phone)
        etPassword = findViewById(R.id.et_password)
        btnLogin = findViewById(R.id.btn_login)

        btnLogin.setOnClickListener { performLogin() }
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun performLogin() {
        // Trimmed, so a field holding only spaces counts as empty below.
        val phone = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // 表单校验
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled while the request runs so repeated taps cannot send it twice; every outcome
        // below turns it back on.
        btnLogin.isEnabled = false
        btnLogin.text = "登录中..."

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.loginByPassword(phone, password)
                btnLogin.isEnabled = true
                btnLogin.text = "登 录"

                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    // Only code 200 counts as logged in; any other code shows the server's message.
                    if (result.code == 200) {
                        val data = result.data
                        if (data != null) {
                            tokenManager.saveLoginInfo(data.token, data.userId, data.userName, data.orgid)
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            openMain()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Reached for a non-2xx status or an empty body.
                    Toast.makeText(this@LoginActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                btnLogin.isEnabled = true
                btnLogin.text = "登 录"
                Toast.makeText(this@LoginActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish takes the form off the back stack.
        finish()
    }
}
