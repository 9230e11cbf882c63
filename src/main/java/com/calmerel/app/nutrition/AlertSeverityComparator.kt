/*
 * Orders alerts by comparing their severity's numeric order values.
 */
package com.calmerel.app.nutrition

import com.calmerel.app.data.NutritionAlert

/**
 * A comparator that sorts [NutritionAlert] lists by ascending severity order.
 */
class AlertSeverityComparator : Comparator<NutritionAlert> {
    override fun compare(a: NutritionAlert, b: NutritionAlert): Int {
        // Equal order values return zero, so a stable sort keeps such alerts in their input order.
        return a.severity.order.compareTo(b.severity.order)
    }
}
