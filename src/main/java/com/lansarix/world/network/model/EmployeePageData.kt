/*
 * One page of employees with totals; list is nullable, so callers must handle null.
 */
package com.lansarix.world.network.model

data class EmployeePageData(
    val list: List<EmployeeListItem>?,
    val total: Int,
    val page: Int,
    val page_size: Int,
    val total_page: Int
)
