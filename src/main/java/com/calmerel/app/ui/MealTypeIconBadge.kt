/*
 * Draws a meal-type card body as a centered vertical stack: a 48 dp circle tinted with softBg
 * holding MealTypeIconContent, the meal type's label in the chosen language, and a bottom slot
 * picked by isSuggested. The caller supplies the background, the accent color and the icon.
 */
package com.calmerel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calmerel.app.data.MealType

@Composable
internal fun MealTypeIconBadge(
  mt: MealType,
  isEn: Boolean,
  isSuggested: Boolean,
  softBg: Color,
  accentColor: Color,
  icon: ImageVector,
) {
  // fillMaxWidth takes the width the parent gives, and spacedBy(8.dp) puts an 8 dp gap between the
  // children, so the spacer branch still gets a gap above itself.
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // The circle only sets size and background; MealTypeIconContent receives mt, isEn, icon and
    // accentColor and draws what sits inside.
    Surface(
      shape = CircleShape,
      color = softBg,
      modifier = Modifier.size(48.dp),
    ) {
      MealTypeIconContent(
        mt = mt,
        isEn = isEn,
        icon = icon,
        accentColor = accentColor,
      )
    }
    // One line with ellipsis and no soft wrap stops a long label from making this card taller than
    // the cards beside it.
    Text(
      text = mt.displayLabel(isEn),
      color = inkDark,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
    )
    if (isSuggested) {
      // RoundedCornerShape(50) rounds each corner by 50 percent of the shorter side, giving fully
      // rounded ends.
      Surface(
        shape = RoundedCornerShape(50),
        color = brandGreenLight,
      ) { Text(t("建議", "Suggested"), Modifier.padding(horizontal = 8.dp, vertical = 1.dp), color = brandGreen, style = MaterialTheme.typography.labelSmall) }
    } else {
      // Keeps the card height aligned with suggested cards
      Spacer(Modifier.height(18.dp))
    }
  }
}
