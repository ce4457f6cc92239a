/*
 * Flat department record holding deptid, orgid, parentid and deptname, with no children list.
 */
package com.lansarix.world.network.model

data class DepartmentItem(
    val deptid: Int,
    val orgid: Int,
    val parentid: Int,
    val deptname: String
)
