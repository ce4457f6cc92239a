/*
 * Builds the Authorization header value from the token that TokenManager returns.
 */
package com.lansarix.world.utils

import android.content.Context

/** 获取带 Bearer 前缀的 token */
fun authToken(context: Context): String {
    val raw = TokenManager(context).getToken() ?: ""
    // The prefix is added only once; a missing token becomes just "Bearer ".
    return if (raw.startsWith("Bearer ")) raw else "Bearer $raw"
}
