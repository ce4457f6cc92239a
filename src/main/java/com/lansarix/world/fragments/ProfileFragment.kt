/*
 * Shows the stored user name and org id, wires menu rows to placeholder toasts or a service
 * agreement dialog, and handles logout. The TokenManager created in onCreateView is shared with
 * performLogout, so logout depends on the view having been built first. Logout sends the server
 * request with a Bearer-prefixed token, clears local tokens whatever the request's outcome, and
 * restarts at LoginActivity in a fresh task.
 */
package com.lansarix.world.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lansarix.world.LoginActivity
import com.lansarix.world.R
import com.lansarix.world.network.RetrofitClient
import com.lansarix.world.utils.TokenManager
import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    /**
     * Set only in onCreateView; any use before then throws UninitializedPropertyAccessException.
     */
    private lateinit var tokenManager: TokenManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Created here rather than as a field initializer because requireContext() needs the
        // fragment attached.
        tokenManager = TokenManager(requireContext())

        // 显示用户信息
        view.findViewById<TextView>(R.id.tv_username).text = tokenManager.getUserName() ?: "用户"
        view.findViewById<TextView>(R.id.tv_orgname).text = "机构ID：${tokenManager.getOrgId()}"

        // VIP服务
        view.findViewById<View>(R.id.ll_vip_service).setOnClickListener {
            Toast.makeText(context, "VIP服务续费（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 账号与安全
        view.findViewById<View>(R.id.ll_account_security).setOnClickListener {
            Toast.makeText(context, "账号与安全（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 隐私条款（服务协议）
        view.findViewById<View>(R.id.ll_privacy).setOnClickListener {
            showServiceAgreementDialog()
        }

        // 帮助与反馈
        view.findViewById<View>(R.id.ll_help_feedback).setOnClickListener {
            Toast.makeText(context, "帮助与反馈（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 关于我们
        view.findViewById<View>(R.id.ll_about).setOnClickListener {
            Toast.makeText(context, "关于我们（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 设置
        view.findViewById<View>(R.id.ll_settings).setOnClickListener {
            Toast.makeText(context, "设置（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 设备
        view.findViewById<View>(R.id.ll_device).setOnClickListener {
            Toast.makeText(context, "设备（开发中）", Toast.LENGTH_SHORT).show()
        }

        // 退出登录
        view.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirm()
        }

        return view
    }

    private fun showServiceAgreementDialog() {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_service_agreement, null)

        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(true)
            .create()

        view.findViewById<Button>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // Applied after show(), once the dialog window exists, to size it to 90% of screen width
        // and 80% of height, e.g. 972 by 1872 on a 1080 by 2340 screen.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            (resources.displayMetrics.heightPixels * 0.8).toInt()
        )
    }

    /**
     * Only the positive button logs out; the negative button's null listener just dismisses the
     * dialog.
     */
    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ ->
                performLogout()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun performLogout() {
        lifecycleScope.launch {
            try {
                RetrofitClient.instance.logout(authTokenForLogout(requireContext()))
            } catch (e: Exception) {
                // 即使请求失败，也执行本地清除
            }
            // Runs after the request because authTokenForLogout reads the token from storage;
            // clearing first would send only "Bearer ".
            tokenManager.clear()
            Toast.makeText(requireContext(), "已退出登录", Toast.LENGTH_SHORT).show()
            val intent = Intent(requireContext(), LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK discards the existing back stack, so Back on the login
            // screen cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            requireActivity().finish()
        }
    }
}

/**
 * Reads the token through a fresh TokenManager; a missing token becomes an empty string.
 */
private fun authTokenForLogout(context: Context): String {
    val token = TokenManager(context).getToken() ?: ""
    // Adds the prefix only when it is absent, so "abc" becomes "Bearer abc" and "Bearer abc" is
    // returned unchanged.
    return if (token.startsWith("Bearer ")) token else "Bearer $token"
}
