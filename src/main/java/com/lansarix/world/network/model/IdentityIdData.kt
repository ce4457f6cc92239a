/*
 * Wraps a single identity id in an object of its own.
 */
package com.lansarix.world.network.model

data class IdentityIdData(
    val identid: Int
)
