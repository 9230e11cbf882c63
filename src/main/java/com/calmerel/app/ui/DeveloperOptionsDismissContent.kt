/*
 * Draws the bottom dismiss area of a developer-options surface: a divider in cardBorder colour,
 * then a padded, full-width outlined button whose click calls the onDismiss passed to the
 * constructor. The class implements the composable no-argument lambda type, so an instance can
 * fill a content slot directly. The button's label comes from DeveloperOptionsDismissButton.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DeveloperOptionsDismissContent(
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The divider comes before the padded Box, so the 16dp horizontal inset does not apply
            // to it.
            HorizontalDivider(color = cardBorder)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 12.dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // heightIn sets a 48dp minimum height, so a short label still leaves a tall enough
                // tap target, while a taller label can make the button grow.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    DeveloperOptionsDismissButton()
                }
            }
        }
    }
}
