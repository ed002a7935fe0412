/*
 * Holds the composable lambdas for the titles, icons and summary of the desktop-only settings
 * entries as properties of one object. Each lambda is created once with the object, so the same
 * instance is handed over on every recomposition. Each text lambda reads its string resource when
 * it is composed, not when the object is created.
 */
package com.dortano.compose.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.beta_channel
import com.dortano.compose.generated.resources.beta_channel_summary
import com.dortano.compose.generated.resources.image_folder
import com.dortano.compose.generated.resources.platform_settings
import com.dortano.compose.generated.resources.signature_pad
import com.dortano.compose.generated.resources.updates
import org.jetbrains.compose.resources.stringResource

/** The titles and icons of the desktop's own settings, one lambda each. */
internal object PlatformSettingsLambdas {
    /**
     * Heading of the platform settings category.
     */
    val platformCategoryTitle: @Composable () -> Unit = { Text(stringResource(Res.string.platform_settings)) }

    val imageFolderTitle: @Composable () -> Unit = { Text(stringResource(Res.string.image_folder)) }

    /**
     * A null content description marks the folder icon as decorative for accessibility services.
     */
    val imageFolderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, contentDescription = null) }

    val signaturePadTitle: @Composable () -> Unit = { Text(stringResource(Res.string.signature_pad)) }

    /**
     * This icon is also decorative, with no content description.
     */
    val signaturePadIcon: @Composable () -> Unit = { Icon(Icons.Default.Draw, contentDescription = null) }

    /**
     * Heading of the updates category.
     */
    val updatesCategoryTitle: @Composable () -> Unit = { Text(stringResource(Res.string.updates)) }

    val betaChannelTitle: @Composable () -> Unit = { Text(stringResource(Res.string.beta_channel)) }

    val betaChannelIcon: @Composable () -> Unit = { Icon(Icons.Default.NewReleases, contentDescription = null) }

    /**
     * Summary line shown under the beta channel title.
     */
    val betaChannelSummary: @Composable () -> Unit = { Text(stringResource(Res.string.beta_channel_summary)) }
}
