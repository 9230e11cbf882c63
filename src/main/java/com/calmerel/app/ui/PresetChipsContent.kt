/*
 * Renders a row of selectable filter chips: one for each entry in ModelPresets.all, then a
 * trailing chip for the "custom" id. Every chip reads and writes the same MutableState passed to
 * the constructor, comparing its own id with the current value to show selection and writing that
 * id on click.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calmerel.app.ai.ModelPresets

/**
 * Implements the FlowRowScope-taking lambda type (a receiver type may not be a supertype), so an
 * instance is invoked with the FlowRow content's scope; the scope arrives as the invoke parameter.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class PresetChipsContent(
    private val selectedPresetId: MutableState<String>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // One chip per built-in preset, selecting it on click.
        for (preset in ModelPresets.all) {
            FilterChip(
                selected = selectedPresetId.value == preset.id,
                onClick = remember(preset) {
                    {
                        selectedPresetId.value = preset.id
                    }
                },
                label = { PresetChipLabel(preset) },
            )
        }

        // Compared against the literal "custom", so this chip shows as selected only when the
        // shared state holds exactly that string.
        val isCustomSelected = selectedPresetId.value == "custom"

        FilterChip(
            selected = isCustomSelected,
            onClick = remember {
                {
                    selectedPresetId.value = "custom"
                }
            },
            label = customPresetChipLabel,
        )
    }
}
