/*
 * Traffic-light levels, each with a key and Chinese and English labels chosen by displayLabel.
 */
package com.calmerel.app.data

enum class TrafficLight(val key: String, val labelZh: String, val labelEn: String) {
    GREEN("green", "綠燈", "Green"),
    AMBER("amber", "黃燈", "Amber"),
    RED("red", "紅燈", "Red"),
    /**
     * NONE means nothing was logged, not a colour.
     */
    NONE("none", "未記錄", "Not Logged");

    fun displayLabel(isEn: Boolean): String {
        return if (isEn) labelEn else labelZh
    }
}
