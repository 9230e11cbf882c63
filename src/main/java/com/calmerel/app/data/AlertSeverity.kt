/*
 * Ranks alert levels, where a lower order means more severe, and picks the English or Chinese
 * label.
 */
package com.calmerel.app.data

enum class AlertSeverity(val order: Int, val labelZh: String, val labelEn: String) {
    CRITICAL(0, "紅色警示", "Critical"),
    WARNING(1, "黃色提示", "Warning"),
    INFO(2, "建議", "Tip"),
    ;

    fun displayLabel(isEn: Boolean): String = if (isEn) labelEn else labelZh
}
