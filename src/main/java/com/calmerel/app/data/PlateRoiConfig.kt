/*
 * Holds one ZoneRoi per PlateZone in a serializable config. forZone picks a zone's region, and
 * withZone returns a copy with only that zone's region replaced. Both go through normalized(),
 * once on read and once on write.
 */
package com.calmerel.app.data

import kotlinx.serialization.Serializable

/** 各區 ROI 座標集合。ZONE_1（右下）、ZONE_2（右上）、ZONE_3（左）。 */
@Serializable
data class PlateRoiConfig(
    val s1: ZoneRoi = ZoneRoi(0.51f, 0.51f, 0.97f, 0.95f),
    val s2: ZoneRoi = ZoneRoi(0.51f, 0.05f, 0.97f, 0.49f),
    val s3: ZoneRoi = ZoneRoi(0.03f, 0.05f, 0.49f, 0.95f),
) {
    fun forZone(zone: PlateZone): ZoneRoi = when (zone) {
        PlateZone.ZONE_1 -> s1
        PlateZone.ZONE_2 -> s2
        PlateZone.ZONE_3 -> s3
    }.normalized()

    fun withZone(zone: PlateZone, roi: ZoneRoi): PlateRoiConfig = when (zone) {
        PlateZone.ZONE_1 -> copy(s1 = roi.normalized())
        PlateZone.ZONE_2 -> copy(s2 = roi.normalized())
        PlateZone.ZONE_3 -> copy(s3 = roi.normalized())
    }

    companion object {
        /**
         * Uses the same coordinates as the constructor defaults, so it equals PlateRoiConfig().
         */
        val LEFT_ONE_RIGHT_TWO = PlateRoiConfig(
            s1 = ZoneRoi(0.51f, 0.51f, 0.97f, 0.95f),   // ZONE_1 右下
            s2 = ZoneRoi(0.51f, 0.05f, 0.97f, 0.49f),   // ZONE_2 右上
            s3 = ZoneRoi(0.03f, 0.05f, 0.49f, 0.95f),   // ZONE_3 左（整個高度）
        )
    }
}
