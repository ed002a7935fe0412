/*
 * Holds the category list title as a stored composable lambda that renders a resource string as
 * text.
 */
package com.dortano.compose.screens.categorylist

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category_list_title
import org.jetbrains.compose.resources.stringResource

@Suppress("unused")
internal object CategoryListScreenComposables {
    /**
     * The string is resolved during composition, so this lambda only works inside a composable
     * context.
     */
    val titleLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.category_list_title))
    }
}
