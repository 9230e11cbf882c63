/*
 * Maps plate compartments to a food key, sensor label and bilingual names, and resolves any of
 * those strings back to a zone.
 */
package com.calmerel.app.data

enum class PlateZone(
    val key: String,
    val labelZh: String,
    val sensorLabel: String,
    val labelEn: String,
) {
    // staple/protein/vegetable 對應實體 S1/S2/S3。
    ZONE_1("staple", "右下格", "S1", "Bot-Right"),
    ZONE_2("protein", "右上格", "S2", "Top-Right"),
    ZONE_3("vegetable", "左大格", "S3", "Left");

    fun displayLabel(isEn: Boolean): String {
        return if (isEn) labelEn else labelZh
    }

    companion object {
        /**
         * Unmatched input such as "fruit" falls back to ZONE_1 instead of failing, and only the
         * Chinese label is matched case-sensitively.
         */
        fun fromKey(key: String): PlateZone {
            return values().firstOrNull {
                it.key.equals(key, ignoreCase = true) ||
                it.sensorLabel.equals(key, ignoreCase = true) ||
                it.labelZh == key ||
                it.labelEn.equals(key, ignoreCase = true)
            } ?: ZONE_1
        }
    }
}
