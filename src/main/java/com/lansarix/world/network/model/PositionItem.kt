/*
 * Pairs a position id and name with the integer org id it belongs to.
 */
package com.lansarix.world.network.model

data class PositionItem(
    val positid: Int,
    val orgid: Int,        // 机构ID
    val positname: String
)
