/*
 * Draws the leftover row as three plate-zone tiles, with ZONE_3 in the left half and ZONE_2 above
 * ZONE_1 in the right half. Each tile gets its zone's food name, starting grams and leftover
 * fraction. Tapping a zone that has starting grams writes it into the caller-owned editingZone
 * state.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calmerel.app.data.MealItemRecord
import com.calmerel.app.data.PlateZone

/**
 * leftS3, leftS2 and leftS1 go unchanged to the matching tiles as leftFraction, and nothing here
 * checks their range.
 */
@Composable
internal fun LeftoverRowContent(
    leftS3: Double,
    leftS2: Double,
    leftS1: Double,
    itemsByZone: Map<PlateZone, List<MealItemRecord>>,
    isEn: Boolean,
    editingZone: MutableState<PlateZone?>,
) {
    // Both children use weight(1f), so each half gets an equal share of the width left after the
    // 8dp gap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ZONE_3 单独一格占左半边；只有该区有份量时才可点开编辑。
        LeftoverPlateZoneTile(PlateZone.ZONE_3, zoneFoodName(itemsByZone, isEn, PlateZone.ZONE_3),
            beforeG = zoneBeforeGrams(itemsByZone, PlateZone.ZONE_3),
            leftFraction = leftS3, color = zoneS3Blue, isEn = isEn,
            heightDp = 224,
            modifier = Modifier.weight(1f),
            onClick = remember(itemsByZone) { {
                // The handler is remembered per itemsByZone, so it stays the same object until the
                // map changes. A zone with 0 starting grams leaves editingZone as it was.
                if (zoneBeforeGrams(itemsByZone, PlateZone.ZONE_3) > 0) editingZone.value = PlateZone.ZONE_3
            } }
        )
        // 右侧两格纵排：ZONE_2 在上、ZONE_1 在下。
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Two 108dp tiles plus the column's 8dp gap make 108 + 8 + 108 = 224dp, which matches
            // the ZONE_3 tile's height so both halves end level.
            LeftoverPlateZoneTile(PlateZone.ZONE_2, zoneFoodName(itemsByZone, isEn, PlateZone.ZONE_2),
                beforeG = zoneBeforeGrams(itemsByZone, PlateZone.ZONE_2),
                leftFraction = leftS2, color = zoneS2Orange, isEn = isEn,
                heightDp = 108,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(itemsByZone) { {
                if (zoneBeforeGrams(itemsByZone, PlateZone.ZONE_2) > 0) editingZone.value = PlateZone.ZONE_2
            } }
            )
            LeftoverPlateZoneTile(PlateZone.ZONE_1, zoneFoodName(itemsByZone, isEn, PlateZone.ZONE_1),
                beforeG = zoneBeforeGrams(itemsByZone, PlateZone.ZONE_1),
                leftFraction = leftS1, color = zoneS1Green, isEn = isEn,
                heightDp = 108,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(itemsByZone) { {
                if (zoneBeforeGrams(itemsByZone, PlateZone.ZONE_1) > 0) editingZone.value = PlateZone.ZONE_1
            } }
            )
                }
    }
}
