/*
 * Shared helpers of the UI pieces: the language the root provides and t(zh, en) that reads it,
 * the profile chip texts, lower-case colour names pointing at Theme.kt's colours, and the small
 * composables the screen pieces call.
 */
package com.calmerel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** 目前介面語言；根畫面由 settings.isEnglish 提供。 */
val LocalIsEnglish = staticCompositionLocalOf { false }

/** Picks the Chinese or English text by the language the root provides. */
@Composable
fun t(zh: String, en: String): String = if (LocalIsEnglish.current) en else zh

/** Texts of the health-profile chips; the root provides SettingsText(isEnglish). */
class SettingsText(isEn: Boolean) {
    val chewingProfileDesc = if (isEn) "Chewing difficulty" else "咀嚼困難"
    val swallowingStatusDesc = if (isEn) "Swallowing difficulty" else "吞嚥困難"
}

val LocalSettingsText = staticCompositionLocalOf { SettingsText(false) }
