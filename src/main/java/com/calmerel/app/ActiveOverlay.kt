/*
 * Enumerates which overlay is on screen, with NONE meaning no overlay.
 */
package com.calmerel.app

/** 目前顯示的覆蓋層。 */
enum class ActiveOverlay {
    NONE, REVIEW, REPORT, MEAL_PLAN, LEFTOVER
}
