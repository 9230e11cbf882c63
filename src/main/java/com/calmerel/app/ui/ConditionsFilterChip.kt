/*
 * Adds a one-line Conditions label and a None chip to an enclosing FlowRow, both reading and
 * writing the caller's shared conditions state.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ConditionsFilterChip(conditions: MutableState<List<String>>) {
  Text(text = t("慢性病（可多選）", "Conditions (Multi-select)"), modifier = Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.titleMedium, maxLines = 1)
  // Because conditions is MutableState, clearing it recomposes this chip and recomputes this flag
  // as true.
  val empty = conditions.value.isEmpty()
  // Selected while no condition is chosen; clicking clears all conditions
  FilterChip(selected = empty, onClick = { conditions.value = emptyList() }, label = { Text(t("無", "None")) })
}
