package com.calmerel.app.data

import kotlinx.serialization.Serializable

/** A dietary restriction or preference. `kind` defaults to "allergy". */
@Serializable
data class DietaryRestriction(
    val kind: String = "allergy",
    val name: String,
    val notes: String = "",
)
