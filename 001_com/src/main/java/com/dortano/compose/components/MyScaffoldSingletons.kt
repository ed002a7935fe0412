/*
 * Keeps icon slot content as fixed composable lambdas in one object, so every caller reads the
 * same instance instead of a new lambda. Each lambda forwards to a private composable that draws a
 * Material3 Icon. The first and third draw the same drawable, and the second draws the alternate
 * one. All three icons have a null content description.
 */
package com.dortano.compose.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.altIconDrawable
import com.dortano.compose.generated.resources.iconDrawable
import org.jetbrains.compose.resources.painterResource

/**
 * Shared lambdas for [MyScaffold] icon slots.
 */
internal object MyScaffoldSingletons {

    /**
     * Assigned once when the object initializes, so this reference never changes.
     */
    val firstIconLambda: @Composable () -> Unit = { firstIconContent() }

    @Composable
    private fun firstIconContent() {
        Icon(
            painter = painterResource(Res.drawable.iconDrawable),
            contentDescription = null,
        )
    }

    val secondIconLambda: @Composable () -> Unit = { secondIconContent() }

    @Composable
    private fun secondIconContent() {
        Icon(
            painter = painterResource(Res.drawable.altIconDrawable),
            contentDescription = null,
        )
    }

    val thirdIconLambda: @Composable () -> Unit = { thirdIconContent() }

    @Composable
    private fun thirdIconContent() {
        Icon(
            painter = painterResource(Res.drawable.iconDrawable),
            contentDescription = null,
        )
    }

    /**
     * Emits no UI, leaving the slot empty.
     */
    val emptyLambda: @Composable () -> Unit = { emptyContent() }

    @Composable
    private fun emptyContent() {
    }
}
