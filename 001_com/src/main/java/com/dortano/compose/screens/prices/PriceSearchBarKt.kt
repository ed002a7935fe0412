/*
 * Renders a price search field whose text lives in a saveable MutableState and is passed to the
 * caller through setFilterText. Every edit and the clear button go through small helpers that
 * first write the local state and then report the same text, so the field and the caller's filter
 * stay in step.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.clear
import org.jetbrains.compose.resources.stringResource
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

@Composable
fun PriceSearchBar(setFilterText: (String) -> Unit) {
    // rememberSaveable keeps the typed text across recomposition and saved-state restore, and it
    // starts as an empty string.
    val query = rememberSaveable { createQueryState() }
    OutlinedTextField(
        value = readQuery(query),
        onValueChange = { newQuery -> onQueryChanged(setFilterText, query, newQuery) },
        modifier = Modifier.padding(vertical = 8.dp),
        placeholder = PriceSearchBarComposables.searchTextLambda,
        leadingIcon = PriceSearchBarComposables.searchIconLambda,
        trailingIcon = {
            TextButton(onClick = { clearQuery(setFilterText, query) }) {
                PriceSearchBarComposables.clearIconLambda()
                Text(stringResource(Res.string.clear))
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.None)
    )
}

private fun createQueryState() = mutableStateOf("")

private fun readQuery(query: MutableState<String>): String = query.value

private fun writeQuery(query: MutableState<String>, newQuery: String) {
    query.value = newQuery
}

private fun onQueryChanged(
    setFilterText: (String) -> Unit,
    query: MutableState<String>,
    newQuery: String,
) {
    writeQuery(query, newQuery)
    // The filter gets exactly the string just written, so what is shown and what is filtered on
    // never differ.
    setFilterText(newQuery)
}

/**
 * Clearing resets the caller's filter to an empty string as well as the field, rather than only
 * blanking the visible text.
 */
private fun clearQuery(setFilterText: (String) -> Unit, query: MutableState<String>) {
    writeQuery(query, "")
    setFilterText("")
}
