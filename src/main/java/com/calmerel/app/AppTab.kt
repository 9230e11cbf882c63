/*
 * Lists the four app tabs, each carrying a Chinese and an English label.
 */
package com.calmerel.app

enum class AppTab(val labelZh: String, val labelEn: String) {
    HOME("首頁", "Home"),
    CAPTURE("拍照辨識", "Capture"),
    HISTORY("餐膳紀錄", "History"),
    SETTINGS("健康與設定", "Settings");

    /**
     * A true isEn picks English, otherwise Chinese.
     */
    fun displayLabel(isEn: Boolean): String = if (isEn) labelEn else labelZh
}
