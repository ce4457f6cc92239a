/*
 * Models a request as loading, succeeded with data, or failed with a message; covariant T lets the
 * data-less states stand for any type.
 */
package com.lansarix.world.network

// ============================================================
// 网络请求结果状态封装
// ============================================================
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val message: String) : NetworkResult<Nothing>()
    object Loading : NetworkResult<Nothing>()
}
