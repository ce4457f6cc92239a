/*
 * Employee record pairing required Int ids and flags with nullable details; the dates stay raw
 * strings.
 */
package com.lansarix.world.network.model

data class EmployeeListItem(
    val empid: Int,
    val orgid: Int,
    val empno: String,
    val empname: String,
    val status: Int,
    val can_login: Int,
    val deptid: Int,
    val identid: Int,
    val positid: Int,
    val gender: Int?,
    val idcardno: String?,
    val birthdate: String?,
    val hiredate: String?,
    val remark: String?,
    val deptname: String?,
    val identname: String?,
    val positname: String?
)
