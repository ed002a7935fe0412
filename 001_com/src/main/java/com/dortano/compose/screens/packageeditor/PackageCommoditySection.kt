/*
 * Draws one horizontal row describing a package's commodity, built only from its parameters and
 * holding no state of its own. Each child is shown or hidden by one nullable argument or flag.
 * User actions leave through the two callbacks, so the caller owns all data changes and recomposes
 * the row with new values. The save-as-favorite button is always present, whatever the inputs.
 */
package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.abbreviationLabel
import com.dortano.compose.generated.resources.commodityLabel
import com.dortano.compose.generated.resources.commodityPlaceholder
import com.dortano.compose.generated.resources.saveAsFavoriteLabel
import com.dortano.compose.util.categoryContainerColor
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.ShipmentPackage
import org.jetbrains.compose.resources.stringResource

// Commodity section: a row with an optional category dot, the commodity label,
// an optional package type block and action buttons.

@Composable
private fun PackageCommoditySection(
    pkg: ShipmentPackage?,
    commodity: Commodity?,
    category: Category?,
    hasCommodity: Boolean,
    onPickCommodity: () -> Unit,
    onSaveAsFavorite: () -> Unit
) {
    // spacedBy inserts 12dp only between children that are actually emitted, so hidden pieces
    // leave no empty gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When categoryContainerColor returns null the box falls back to Color.Unspecified, but
        // the 10dp dot still occupies its slot in the row.
        if (category != null) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(categoryContainerColor(category) ?: Color.Unspecified)
            )
        }
        // weight(1f) gives this column whatever width remains after the unweighted siblings are
        // measured, so a long name is squeezed here instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(Res.string.commodityLabel),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A null commodity shows the placeholder text in the muted onSurfaceVariant color,
            // while a real name uses onSurface; either is cut to one line with an ellipsis.
            Text(
                text = commodity?.name ?: stringResource(Res.string.commodityPlaceholder),
                style = MaterialTheme.typography.titleMedium,
                color = if (commodity == null) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The unit block appears only for a non-null package and is end-aligned so its caption
        // sits flush over the abbreviation.
        if (pkg != null) {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = stringResource(Res.string.abbreviationLabel),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Monospace keeps abbreviations of equal length at equal width.
                Text(
                    text = pkg.unitOfMeasure.abbreviation,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
        // Visibility of the edit button depends only on hasCommodity, not on whether commodity is
        // null, so the two can disagree if the caller passes them that way.
        if (hasCommodity) {
            FilledIconButton(
                onClick = onPickCommodity,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
        }
        FilledTonalButton(
            onClick = onSaveAsFavorite,
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding
        ) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(ButtonDefaults.IconSize)
            )
            // IconSpacing pairs with ButtonWithIconContentPadding above to give the standard
            // icon-plus-label button layout.
            Spacer(Modifier.size(ButtonDefaults.IconSpacing))
            Text(stringResource(Res.string.saveAsFavoriteLabel))
        }
    }
}
