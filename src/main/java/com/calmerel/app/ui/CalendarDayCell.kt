/*
 * Holds one calendar day's date string, numeric date parts and today/future flags, visible
 * within this module.
 */
package com.calmerel.app.ui

internal data class CalendarDayCell(
    val dateStr: String,
    val dayOfMonth: Int,
    val month: Int,
    val year: Int,
    val isToday: Boolean,
    val isFuture: Boolean
)
