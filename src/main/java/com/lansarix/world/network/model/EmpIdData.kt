/*
 * Wraps a single employee id in an object of its own.
 */
package com.lansarix.world.network.model

data class EmpIdData(
    val empid: Int
)
