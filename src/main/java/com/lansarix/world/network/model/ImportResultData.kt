/*
 * Holds an import outcome: a count plus optional duplicate and error string lists.
 */
package com.lansarix.world.network.model

data class ImportResultData(
    val count: Int? = null,
    val duplicate: List<String>? = null,
    val errors: List<String>? = null
)
