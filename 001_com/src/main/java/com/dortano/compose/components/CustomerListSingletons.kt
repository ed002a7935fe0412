/*
 * Supplies the customer list's avatar as one lambda held in an object property, so the same
 * instance is returned on every read, while the image it draws resolves its resources when
 * composed.
 */
package com.dortano.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.customerListImage
import com.dortano.compose.generated.resources.customerListImageDescription
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Cached `@Composable` lambdas used by the customer list. */
internal object CustomerListSingletons {
    val avatarSlot: @Composable () -> Unit = { AvatarContent() }

    @Composable
    private fun AvatarContent() {
        // Drawn at a fixed 100 by 64 dp and tinted with the theme's onSurfaceVariant color, so its
        // visible pixels all take that single color.
        Image(
            painter = painterResource(Res.drawable.customerListImage),
            contentDescription = stringResource(Res.string.customerListImageDescription),
            modifier = Modifier.size(width = 100.dp, height = 64.dp),
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant),
        )
    }
}
