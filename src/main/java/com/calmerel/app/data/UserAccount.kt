/*
 * Holds a serializable account record, including password salt and hash, and derives the
 * identifier used at login.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserAccount(
    val id: String,
    val name: String,
    val username: String = "",
    val email: String = "",
    val role: String = "elder",
    val passwordSalt: String,
    val passwordHash: String,
    val createdAt: String,
    val isDemo: Boolean = false,
    val onboardingCompleted: Boolean = true,
) {
    /**
     * Falls back to name when username is blank or whitespace, so username "" and name "Guest"
     * yield "Guest".
     */
    val loginIdentifier: String
        get() = username.ifBlank { name }
}
