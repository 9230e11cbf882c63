/*
 * Fills a wizard button row with a one-line label and a trailing icon, both chosen from the
 * current step. Steps 1 and 2 name the next page and show a forward arrow. Later steps show a
 * check mark, and the label differs between the edit dialog and first-time setup.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.WizardButtonContent(
    isEditDialog: Boolean,
    step: MutableState<Int>
) {
    // Ellipsis overflow with softWrap off keeps long labels on one line, so the button does not
    // grow taller.
    Text(
        text = when (step.value) {
            1 -> t("下一步：健康", "Next: Health")
            2 -> t("下一步：忌口", "Next: Allergies")
            else -> if (isEditDialog) t("儲存健康檔案", "Save Profile") else t("完成並開始", "Finish & Start")
        },
        style = MaterialTheme.typography.titleMedium,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
    Spacer(Modifier.width(6.dp))
    Icon(
        imageVector = if (step.value < 3) Icons.AutoMirrored.Filled.ArrowForward else Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
