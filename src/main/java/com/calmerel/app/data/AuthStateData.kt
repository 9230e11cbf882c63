/*
 * Serializable stored accounts plus the current user's id, which is empty and null by default.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthStateData(
    val accounts: List<UserAccount> = emptyList(),
    val currentUserId: String? = null,
)
