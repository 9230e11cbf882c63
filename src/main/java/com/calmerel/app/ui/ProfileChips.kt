/*
 * Renders a health profile as a run of pill-shaped chips placed directly into a caller's FlowRow,
 * so each chip wraps as its own flow item. Chips come in a fixed order: one per condition, then a
 * chewing chip, then a swallowing chip, then one per dietary restriction. When the profile has
 * none of these, a single muted line of text is shown instead. Labels come from DishCatalog,
 * LocalSettingsText or the profile's own strings.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmerel.app.data.DishCatalog
import com.calmerel.app.data.HealthProfile

// Chips of the health profile shown inside the settings screen's FlowRow
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ProfileChips(p: HealthProfile, isEn: Boolean) {
    // Conditions as chips
    p.conditions.forEach { code ->
        Surface(shape = RoundedCornerShape(50), color = BrandGreenLight,
            border = BorderStroke(1.dp, BrandGreenSoft)) {
            // DishCatalog.conditionLabel turns each condition code into its label, chosen by isEn; a code
            // listed twice yields two identical chips.
            Text(
                DishCatalog.conditionLabel(code, isEn),
                Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                fontSize = 12.sp, color = InkSecondary, fontWeight = FontWeight.Medium
            )
        }
    }

    // Chewing
    if (p.chewingIssue) {
        // Shown only when chewingIssue is true; the amber background sets it apart from the red
        // swallowing chip.
        Surface(shape = RoundedCornerShape(50), color = LightAmberBg) {
            Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(LucideIcon.Smile, null, Modifier.size(12.dp), tint = Amber600)
                // The label is read from the current LocalSettingsText value, whose default
                // SettingsText gives it in the language the root provides.
                Text(LocalSettingsText.current.chewingProfileDesc, fontSize = 12.sp, color = AmberLabel,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Swallowing
    if (p.swallowingIssue) {
        // Shown only when swallowingIssue is true.
        Surface(shape = RoundedCornerShape(50), color = LightRedBg) {
            Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(LucideIcon.AlertCircle, null, Modifier.size(12.dp), tint = RedDark)
                Text(LocalSettingsText.current.swallowingStatusDesc, fontSize = 12.sp, color = RedLabel,
                    fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Dietary restrictions
    p.restrictions.forEach { r ->
        val isAllergy = r.kind == "allergy"
        // Only a kind equal to exactly "allergy" gets red styling; every other kind, including a
        // differently cased one, falls to amber.
        val bgColor = if (isAllergy) LightRedBg else LightAmberBg
        Surface(shape = RoundedCornerShape(50), color = bgColor) {
            Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(if (isAllergy) LucideIcon.AlertCircle else LucideIcon.ShieldCheck,
                    null, Modifier.size(12.dp),
                    tint = if (isAllergy) RedLabel else AmberLabel)
                Text(r.name, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = if (isAllergy) RedDark else AmberDark)
            }
        }
    }

    // The empty-state text appears only when all four checks find nothing; a single chip of any
    // kind suppresses it.
    if (p.conditions.isEmpty() && !p.chewingIssue && !p.swallowingIssue && p.restrictions.isEmpty()) {
        // t is handed two variants of the same message and returns the one to show.
        Text(
            t("\u672a\u8a2d\u5b9a\u6162\u6027\u75c5\u6216\u904e\u654f\u5fcc\u53e3", "No conditions or allergies set"),
            color = InkMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
