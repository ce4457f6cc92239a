package com.lansarix.world.network

// ============================================================
// 1. 统一响应体
// ============================================================
data class BaseResponse<T>(
    val code: Int,
    val message: String,
    val data: T?
)
