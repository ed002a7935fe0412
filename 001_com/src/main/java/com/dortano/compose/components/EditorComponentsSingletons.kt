/*
 * Holds a fixed set of ready-made composable lambdas for icons, text and small icon-plus-label
 * layouts, each drawing its drawable and string from the generated Res resources. Because each
 * lambda is a val on an object, it is created once when the object is first initialized and the
 * same instance is handed out on every use, rather than a new lambda per call site. The resources
 * are looked up through painterResource and stringResource inside each lambda body, so text and
 * images are resolved each time the lambda composes, not when the object is created. The RowScope
 * variants can only be called where a RowScope receiver exists, such as a Row or a slot typed that
 * way. No lambda depends on another or on shared state, so they can be used in any order.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.icon_only
import com.dortano.compose.generated.resources.icon_only_description
import com.dortano.compose.generated.resources.plain_icon
import com.dortano.compose.generated.resources.plain_icon_description
import com.dortano.compose.generated.resources.resource_icon
import com.dortano.compose.generated.resources.resource_icon_description
import com.dortano.compose.generated.resources.row_column_icon
import com.dortano.compose.generated.resources.row_column_icon_label
import com.dortano.compose.generated.resources.row_column_label
import com.dortano.compose.generated.resources.row_column_small_icon
import com.dortano.compose.generated.resources.row_column_title_icon
import com.dortano.compose.generated.resources.row_icon
import com.dortano.compose.generated.resources.row_icon_label
import com.dortano.compose.generated.resources.row_icon_text
import com.dortano.compose.generated.resources.row_text
import com.dortano.compose.generated.resources.row_title
import com.dortano.compose.generated.resources.small_icon
import com.dortano.compose.generated.resources.small_icon_description
import com.dortano.compose.generated.resources.tinted_icon
import com.dortano.compose.generated.resources.tinted_icon_description
import com.dortano.compose.generated.resources.variant_text
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Pre-instantiated composable lambdas used by EditorComponents
 */
public object EditorComponentsSingletons {
    /**
     * Pre-instantiated IconComponent(icon, contentDescription) pattern
     */
    public val plainIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.plain_icon,
            contentDescription = stringResource(Res.string.plain_icon_description)
        )
    }

    /**
     * Pre-instantiated Icon(painter, contentDescription) pattern
     */
    public val iconWithResource: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.resource_icon),
            contentDescription = stringResource(Res.string.resource_icon_description)
        )
    }

    /**
     * Pre-instantiated Icon(painter, contentDescription) pattern
     */
    public val tintedIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.tinted_icon),
            contentDescription = stringResource(Res.string.tinted_icon_description)
        )
    }

    /**
     * Pre-instantiated RowScope { IconComponent(...); Spacer(...); Text(...) } pattern
     */
    public val rowIconText: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = Res.drawable.row_icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(text = stringResource(Res.string.row_icon_text))
    }

    /**
     * Pre-instantiated RowScope { IconComponent(...); Spacer(...); Text(labelRes) } pattern
     */
    public val rowIconLabel: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = Res.drawable.row_icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(text = stringResource(Res.string.row_icon_label))
    }

    /**
     * Pre-instantiated RowScope { Text(textRes) } pattern
     */
    public val rowText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.row_text))
    }

    /**
     * Pre-instantiated Text(textRes, color = onSurfaceVariant) pattern
     */
    public val variantText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.variant_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Pre-instantiated RowScope { Text(labelRes) } pattern
     */
    public val rowTitle: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.row_title))
    }

    /**
     * Pre-instantiated IconComponent(icon, contentDescription, size) small icon pattern
     */
    public val smallIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.small_icon,
            contentDescription = stringResource(Res.string.small_icon_description),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Pre-instantiated IconComponent(icon, contentDescription) pattern
     */
    public val iconOnly: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.icon_only,
            contentDescription = stringResource(Res.string.icon_only_description)
        )
    }

    /**
     * Pre-instantiated RowScope { Column: IconComponent + Spacer + Text } pattern
     */
    public val rowColumnLabel: @Composable RowScope.() -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon is 24 dp and has a null contentDescription, so accessibility services treat
            // it as decorative and the label below carries the meaning. The Column's
            // CenterHorizontally alignment centers it over the label.
            IconComponent(
                icon = Res.drawable.row_column_icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // Adds a fixed 4 dp vertical gap between icon and label. The Column's
            // Arrangement.Center only has a visible effect when the parent gives the Column more
            // height than its children need, because no modifier here sets the Column's size.
            Spacer(modifier = Modifier.height(4.dp))
            // TextAlign.Center keeps every wrapped line centered under the icon. The Column
            // centers only the Text's box, so without this a label that wraps onto two lines would
            // align its lines to the start edge.
            Text(
                text = stringResource(Res.string.row_column_label),
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Pre-instantiated RowScope { Column: IconComponent + Text(labelRes, labelSmall) } pattern
     */
    public val rowColumnIconLabel: @Composable RowScope.() -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This icon is 20 dp, smaller than the 24 dp icons in the other column layouts. No
            // Spacer follows it, so the label sits directly beneath with no gap.
            IconComponent(
                icon = Res.drawable.row_column_small_icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            // Uses labelSmall and sets no textAlign, so a label that wraps keeps its lines
            // start-aligned inside a box that the Column centers.
            Text(
                text = stringResource(Res.string.row_column_icon_label),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * Pre-instantiated RowScope { Column: IconComponent + Text(titleRes, SemiBold, labelMedium) } pattern
     */
    public val rowColumnTitle: @Composable RowScope.() -> Unit = {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This icon is 24 dp and decorative like the one in rowColumnLabel, with a null
            // contentDescription, because the title text below names the item.
            IconComponent(
                icon = Res.drawable.row_column_title_icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // Reads Res.string.row_title, the same string that rowTitle shows, so changing that
            // resource changes both. The fontWeight argument overrides only the weight of
            // labelMedium and keeps its size, line height and other settings.
            Text(
                text = stringResource(Res.string.row_title),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
