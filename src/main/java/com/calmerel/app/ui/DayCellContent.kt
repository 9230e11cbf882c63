/*
 * Draws one calendar day cell: the day number centred above a row of small round dots, one per
 * TrafficLight in dots. The class is itself a composable function value. A caller builds it with
 * the cell's data and invokes it as content. Selection changes the number's weight and which
 * colour set the dots use.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmerel.app.data.TrafficLight

/**
 * All inputs are fixed constructor state, so each instance draws one snapshot, and a new selection
 * or dot list needs a new instance.
 */
internal class DayCellContent(
    private val cell: CalendarDayCell,
    private val isSelected: Boolean,
    private val dayTextColor: Color,
    private val dots: List<TrafficLight>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The number is bold when the cell is selected or is today, otherwise medium. The
            // caller supplies its colour.
            Text(
                text = cell.dayOfMonth.toString(),
                color = dayTextColor,
                fontSize = 13.sp,
                fontWeight = if (isSelected || cell.isToday) FontWeight.Bold else FontWeight.Medium,
            )
            // This 3dp gap stays even when dots is empty.
            Spacer(Modifier.height(3.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Draws one 5.5dp circle per entry, in list order and 3dp apart, and duplicates
                // each get a dot. Three entries take 3 × 5.5 + 2 × 3 = 22.5dp.
                dots.forEach { light ->
                    val c = if (isSelected) {
                        // Selected cells use a fixed palette, with NONE as white at 30% alpha.
                        when (light) {
                            TrafficLight.GREEN -> Color(0xFF4ADE80)
                            TrafficLight.AMBER -> Color(0xFFFBBF24)
                            TrafficLight.RED -> Color(0xFFF87171)
                            TrafficLight.NONE -> Color.White.copy(alpha = 0.3f)
                        }
                    } else {
                        // Unselected cells use the shared light colour values. Both when blocks
                        // list all four TrafficLight values, so a new constant won't compile until
                        // it gets a colour.
                        when (light) {
                            TrafficLight.GREEN -> lightGreenColor
                            TrafficLight.AMBER -> lightAmberColor
                            TrafficLight.RED -> lightRedColor
                            TrafficLight.NONE -> Color(0xFFD5DFD7)
                        }
                    }
                    Box(
                        Modifier
                            .size(5.5.dp)
                            .clip(CircleShape)
                            .background(c)
                    )
                }
            }
        }
    }
}
