/*
 * Wraps a single department id in an object of its own.
 */
package com.lansarix.world.network.model

data class DeptIdData(
    val deptid: Int
)
