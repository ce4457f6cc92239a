/*
 * Registration screen that checks the typed organization name, machine ID, phone and passwords on
 * the device, then sends them to the register endpoint through RetrofitClient inside a coroutine
 * tied to the activity. If the reply has code 200 and data, it saves the login details with
 * TokenManager, opens MainActivity and closes this task's activities. Any other reply shows a
 * toast. The button is disabled while the request runs and is turned back on whether the call
 * returns or throws.
 */
package com.lansarix.world

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.utils.TokenManager
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    private lateinit var etOrgname: EditText
    private lateinit var etMachineid: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirm: EditText
    private lateinit var cbAgreement: CheckBox
    lateinit var btnRegister: Button
    lateinit var tokenManager: TokenManager

    /**
     * The lateinit views and tokenManager are set only here, so performRegister must not run
     * before onCreate or it throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        tokenManager = TokenManager(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        etOrgname = findViewById(R.id.et_orgname)
        etMachineid = findViewById(R.id.et_machineid)
        etPhone = findViewById(R.id.et_phone)
        etPassword = findViewById(R.id.et_password)
        etConfirm = findViewById(R.id.et_confirm)
        cbAgreement = findViewById(R.id.cb_agreement)
        btnRegister = findViewById(R.id.btn_register)

        btnRegister.setOnClickListener { performRegister() }
    }

    /**
     * The checks run in order and stop at the first failure, so only one toast shows; for example,
     * an empty organization name hides any phone error.
     */
    private fun performRegister() {
        val orgname = etOrgname.text.toString().trim()
        val machineid = etMachineid.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val confirm = etConfirm.text.toString().trim()

        // 表单校验
        if (orgname.isEmpty()) {
            Toast.makeText(this, "请输入机构名称", Toast.LENGTH_SHORT).show()
            return
        }
        if (machineid.isEmpty()) {
            Toast.makeText(this, "请输入设备ID", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the length after trimming is checked, so any 11 characters pass and ten digits
        // fail.
        if (phone.length != 11) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        // Both bounds are inclusive: lengths 6 and 32 pass, 5 and 33 fail, and trimmed spaces are
        // neither counted nor sent.
        if (password.length < 6 || password.length > 32) {
            Toast.makeText(this, "密码长度需为6-32位", Toast.LENGTH_SHORT).show()
            return
        }
        if (password != confirm) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        if (!cbAgreement.isChecked) {
            Toast.makeText(this, "请先阅读并同意协议", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button stops a second tap from starting a parallel request while one is
        // pending.
        btnRegister.isEnabled = false
        btnRegister.text = "注册中..."

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.register(orgname, machineid, phone, password, confirm)
                // Re-enabling before the result is read restores the button for every reply that
                // comes back.
                btnRegister.isEnabled = true
                btnRegister.text = "注 册"

                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.code == 200) {
                        // 注册成功，保存 Token 并跳转主页
                        val data = result.data
                        // If the code is 200 but data is null, nothing is shown and the screen
                        // stays open.
                        if (data != null) {
                            tokenManager.saveLoginInfo(data.token, data.userId, data.userName, data.orgid)
                            Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            startActivity(intent)
                            // finishAffinity also closes the activities below this one, so Back
                            // from MainActivity does not return here.
                            finishAffinity()
                        }
                    } else {
                        Toast.makeText(this@RegisterActivity, result.message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // This covers a non-2xx status or an empty body.
                    Toast.makeText(this@RegisterActivity, "网络错误，请重试", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Exceptions thrown by the call land here, and the button is restored as on the
                // normal path.
                btnRegister.isEnabled = true
                btnRegister.text = "注 册"
                Toast.makeText(this@RegisterActivity, "注册失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
