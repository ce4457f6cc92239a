/*
 * Tree-shaped department record; each instance gets its own fresh empty mutable children list by
 * default.
 */
package com.lansarix.world.network.model

data class DepartmentNode(
    val deptid: Int,
    val parentid: Int,
    val deptname: String,
    val children: MutableList<DepartmentNode> = mutableListOf()
)
