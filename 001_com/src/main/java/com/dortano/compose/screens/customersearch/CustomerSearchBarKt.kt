/*
 * Renders a customer search bar that holds its text in saveable local state and forwards each edit
 * to the caller's callback. The caller learns of the text only through edits and the clear button,
 * because the search submission and the keyboard action both do nothing here.
 */
package com.dortano.compose.screens.customersearch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.SimpleSearchBar
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.clear
import org.jetbrains.compose.resources.stringResource
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

/**
 * Customer search bar that keeps its own text and reports every change to [setSearchText].
 */
@Composable
fun CustomerSearchBar(
    setSearchText: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed text across recomposition and configuration change, and
    // because it starts empty the caller is never told of an initial value.
    var searchText by rememberSaveable { mutableStateOf("") }
    // Horizontal padding comes from the theme's screen padding, and vertical padding is fixed at 8
    // dp.
    val spaceD = screenPadding()

    SimpleSearchBar(
        query = searchText,
        onQueryChange = { text ->
            searchText = text
            setSearchText(text)
        },
        onSearch = {},
        placeholder = CustomerSearchBarSingletons.placeholderText,
        leadingIcon = CustomerSearchBarSingletons.leadingIconLambda,
        trailingIcon = {
            TextButton(
                onClick = {
                    setSearchText("")
                    searchText = ""
                },
            ) {
                // The clear icon sits inside the TextButton ahead of its label, so tapping either
                // one resets both the callback and the local text.
                CustomerSearchBarSingletons.trailingIconLambda()
                Text(stringResource(Res.string.clear))
            }
        },
        modifier =
            modifier
                .padding(horizontal = spaceD, vertical = 8.dp)
                .fillMaxWidth(),
        keyboardOptions =
            KeyboardOptions(
                imeAction = ImeAction.None,
            ),
    )
}
