/*
 * Department tree node whose mutable children list forms the picker hierarchy.
 */
package com.lansarix.world.fragments

data class DeptPickNode(
    val deptid: Int,
    val parentid: Int,
    val deptname: String,
    val level: Int,
    val children: MutableList<DeptPickNode> = mutableListOf()
)
