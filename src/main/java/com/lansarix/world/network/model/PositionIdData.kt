/*
 * Wraps a single required integer position id.
 */
package com.lansarix.world.network.model

data class PositionIdData(
    val positid: Int
)
