/*
 * Bundles a token, user id, name, phone and integer org id, none nullable.
 */
package com.lansarix.world.network.model

data class LoginData(
    val token: String,
    val userId: String,
    val userName: String,
    val phone: String,
    val orgid: Int
)
