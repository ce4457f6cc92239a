/*
 * Persists a login session in the private "app_prefs" SharedPreferences file and reads it back.
 * saveLoginInfo writes the token, user id, name, org id and a logged-in flag in one edit. The
 * getters fall back to null, 0 or false, so they return those before any save or after clear.
 * clear empties the whole file, not only these keys.
 */
package com.lansarix.world.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Token 存储管理器
 * 使用 SharedPreferences 持久化存储认证信息
 */
class TokenManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_ORG_ID = "orgid"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
    }

    /** 保存登录信息 */
    fun saveLoginInfo(token: String, userId: String, userName: String, orgId: Int = 0) {
        prefs.edit().apply {
            putString(KEY_TOKEN, token)
            putString(KEY_USER_ID, userId)
            putString(KEY_USER_NAME, userName)
            putInt(KEY_ORG_ID, orgId)
            putBoolean(KEY_IS_LOGGED_IN, true)
            // apply writes to disk in the background, but reads made right after already see the
            // new values.
            apply()
        }
    }

    /** 获取 token */
    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** 获取用户ID */
    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    /** 获取用户名 */
    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)

    /** 获取机构ID */
    fun getOrgId(): Int = prefs.getInt(KEY_ORG_ID, 0)

    /** 是否已登录 */
    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    /** 清除登录信息 */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
