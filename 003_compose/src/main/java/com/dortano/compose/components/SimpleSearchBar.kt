/*
 * Draws a single-line, pill-shaped search field using the Material 3 search bar's colors and
 * elevations. It is built from a BasicTextField inside a Surface and decorated by
 * TextFieldDefaults.DecorationBox. The caller owns the text: `query` is what is displayed, each
 * edit goes to `onQueryChange`, and the keyboard's search action calls `onSearch`. One
 * interactionSource is shared by the field and its decoration, so the decoration follows the
 * field's focus and press state.
 */
package com.dortano.compose.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp

/**
 * The default keyboardOptions set the IME action to Search, and only that action is wired to
 * `onSearch`. If a caller passes options with another imeAction, the keyboard key will not trigger
 * a search.
 */
@Composable
fun SimpleSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    tonalElevation: Dp = SearchBarDefaults.TonalElevation,
    shadowElevation: Dp = SearchBarDefaults.ShadowElevation,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    // Only the container color is used from these defaults; contentColorFor picks a matching color
    // for text and icons drawn inside.
    val colors = SearchBarDefaults.colors()
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = colors.containerColor,
        contentColor = contentColorFor(colors.containerColor),
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
    ) {
        // The requester is remembered so the instance attached by focusRequester stays the same
        // one the semantic click asks for across recompositions.
        val r = remember { FocusRequester() }
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .height(SearchBarDefaults.InputFieldHeight)
                .fillMaxWidth()
                .focusRequester(r)
                .semantics {
                    // Accessibility services announce the field with this fixed label.
                    contentDescription = "search"
                    // A semantic click moves the focus into the field
                    onClick {
                        r.requestFocus()
                        true
                    }
                },
            enabled = enabled,
            textStyle = LocalTextStyle.current,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onSurface),
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
            singleLine = true,
            interactionSource = interactionSource,
            decorationBox = { innerTextField ->
                TextFieldDefaults.DecorationBox(
                    value = query,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    placeholder = placeholder,
                    leadingIcon = leadingIcon,
                    trailingIcon = trailingIcon,
                )
            }
        )
    }
}
