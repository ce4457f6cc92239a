package com.lansarix.world.network

/** 通用空数据占位类 */
data class EmptyData(val time: String? = null)
