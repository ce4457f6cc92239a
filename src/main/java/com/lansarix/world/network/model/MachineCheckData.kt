/*
 * Holds an optional machine id, org id and registration date, each defaulting to null.
 */
package com.lansarix.world.network.model

data class MachineCheckData(
    val machineid: String? = null,
    val orgid: Int? = null,
    val registerdate: String? = null
)
