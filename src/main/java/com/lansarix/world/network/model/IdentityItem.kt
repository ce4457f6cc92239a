/*
 * Identity record holding identid, orgid and identname, none of them nullable.
 */
package com.lansarix.world.network.model

data class IdentityItem(
    val identid: Int,
    val orgid: Int,
    val identname: String
)
