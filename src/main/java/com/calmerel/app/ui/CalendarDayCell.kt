/*
 * Holds one calendar day's date string, numeric date parts and today/future flags, visible only
 * within this file.
 */
package com.calmerel.app.ui

private data class CalendarDayCell(
    val dateStr: String,
    val dayOfMonth: Int,
    val month: Int,
    val year: Int,
    val isToday: Boolean,
    val isFuture: Boolean
)
