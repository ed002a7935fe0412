/*
 * Holds composable lambdas that the camera screen passes into slots: icons, title text and error
 * content. Because they live as vals in an object, each lambda instance is created once and reused
 * by every caller, and the strings and drawables are read inside the lambda only when it composes.
 */
package com.dortano.compose.screens.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.camera
import com.dortano.compose.generated.resources.cameraIcon
import com.dortano.compose.generated.resources.cameraTitle
import com.dortano.compose.generated.resources.error
import com.dortano.compose.generated.resources.errorIcon
import com.dortano.core.camera.CameraError
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Composable lambdas shared by the camera screen. */
internal object CameraScreenSingletons {
    /**
     * Camera icon tinted with the theme's onPrimary colour, so it stays legible on a
     * primary-coloured surface; its content description comes from a string resource.
     */
    val cameraIconContent: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.camera),
            contentDescription =
                stringResource(
                    Res.string.cameraIcon,
                ),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }

    /**
     * Typed with a RowScope receiver so it fits slots that expect row-scoped content.
     */
    val titleContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.cameraTitle))
    }

    /**
     * Error icon fixed at 40 dp, larger than the default icon size.
     */
    val largeIconContent: @Composable () -> Unit = {
        Icon(
            painterResource(Res.drawable.error),
            contentDescription =
                stringResource(
                    Res.string.errorIcon,
                ),
            modifier = Modifier.size(40.dp),
        )
    }

    /**
     * Always shows the error message; a spacer and stack trace follow only when the error has a
     * non-null cause, so an error without a cause renders just its message.
     */
    val errorContent: @Composable (CameraError) -> Unit = {
        Text(it.message)
        // Show the stack trace of the underlying exception, if any
        it.cause?.let { throwable ->
            Spacer(Modifier.width(16.dp))
            // The trace text also includes any nested causes.
            Text(throwable.stackTraceToString())
        }
    }
}
