package com.lansarix.world.network

// ============================================================
// 统一响应体
// ============================================================
data class BaseResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
