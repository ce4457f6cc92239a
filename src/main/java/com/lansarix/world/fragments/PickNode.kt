/*
 * Tree node keyed by deptid, linked upward by parentid, with mutable children.
 */
package com.lansarix.world.fragments

data class PickNode(
    val deptid: Int,
    val parentid: Int,
    val deptname: String,
    val level: Int,
    val disabled: Boolean,
    val children: MutableList<PickNode> = mutableListOf()
)
