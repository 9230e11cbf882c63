/*
 * Holds a serializable rectangle whose normalized copy clamps its edges into the unit square.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ZoneRoi(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
){
    // Clamps to the unit square, keeping each side at least 0.05 wide.
    fun normalized(): ZoneRoi {
        val l = left.coerceIn(0f, 0.95f)
        val t = top.coerceIn(0f, 0.95f)
        // Right and bottom are clamped after left and top, so left 0.3 with right 0.2 gives right
        // 0.35.
        return ZoneRoi(
            left = l,
            top = t,
            right = right.coerceIn(l + 0.05f, 1f),
            bottom = bottom.coerceIn(t + 0.05f, 1f),
        )
    }
}
