/*
 * Exercises shared form components in isolated Compose UI tests: length-limited text fields, the
 * scaffold's back button, dropdowns, the barcode input dialog and Banners. Each test sets its
 * content, drives it through semantics actions, and checks state kept in local mutableStateOf
 * variables or in lists filled by callbacks.
 */
package com.dortano.compose.components

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.save
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import com.dortano.core.model.CategoryId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlin.uuid.Uuid

@OptIn(ExperimentalTestApi::class)
class SharedComponentsTest {

    @Test
    fun formFieldsRejectTextBeyondTheirMaxLength() = runComposeUiTest {
        val state = TextFieldState()
        var held by mutableStateOf("")
        setContent {
            // One field is driven by a TextFieldState and the other by a value with an onChange
            // callback, so both forms of FormTextField get the limit check.
            FormTextField(state, Res.string.save, maxLength = 5)
            FormTextField(held, { held = it }, Res.string.save, maxLength = 3)
        }
        val fields = onAllNodes(hasSetTextAction())
        // abcde is exactly 5 characters and fits; appending f would make 6 and is refused, so the
        // state keeps abcde.
        fields[0].performTextInput("abcde")
        fields[0].performTextInput("f")
        // abcd is 4 characters against a limit of 3 and is refused whole rather than cut to abc,
        // so held stays empty and the later xy fits.
        fields[1].performTextInput("abcd")
        fields[1].performTextInput("xy")
        assertEquals("abcde", state.text.toString())
        assertEquals("xy", held)
    }

    @Test
    fun screenScaffoldOffersBackOnlyWithABackAction() = runComposeUiTest {
        var back = 0
        var canGoBack by mutableStateOf(true)
        val goBack: () -> Unit = { back++ }
        setContent {
            // takeIf gives null once canGoBack is false, and the scaffold then gets no back
            // action.
            ScreenScaffold(title = "Title", navigateBack = goBack.takeIf { canGoBack }) {
                Text("content")
            }
        }
        onNodeWithContentDescription("Back").performClick()
        assertEquals(1, back)
        canGoBack = false
        waitForIdle()
        // With no back action no node carries the Back description.
        onAllNodesWithContentDescription("Back").assertCountEquals(0)
    }

    @Test
    fun dropdownFieldHandsBackThePickedOptionItself() = runComposeUiTest {
        val categories = listOf(category("Copper"), category("Brass"))
        var picked by mutableStateOf<CategoryId?>(categories[0].id)
        setContent {
            // The selector adds an Any category option that maps to null.
            CategorySelectorWithAny(categories, picked, onChange = { picked = it })
        }
        // Clicking the shown value opens the menu, and the next click picks an option.
        onNodeWithText("Copper").performClick()
        onNodeWithText("Brass").performClick()
        assertEquals(categories[1].id, picked)
        // The menu is reopened through the current value Brass, and Any category sets the pick
        // back to null.
        onNodeWithText("Brass").performClick()
        onNodeWithText("Any category").performClick()
        assertEquals(null, picked)
    }

    @Test
    fun dropdownFieldTellsApartOptionsWithTheSameLabel() = runComposeUiTest {
        val yards = listOf(1, 2)
        var picked by mutableStateOf(1)
        setContent {
            // Every option gets the same label, so only the option's own value can tell them
            // apart.
            DropdownField(picked, yards, "Yard", { picked = it }, itemLabel = { "North yard" })
        }
        onNodeWithText("North yard").performClick()
        // With the menu open North yard appears three times, once in the field and once per
        // option; index 2 must pick yard 2.
        onAllNodesWithText("North yard")[2].performClick()
        assertEquals(2, picked)
    }

    @Test
    fun barcodeInputPassesOnEachTrimmedCodeAndSkipsBlankOnes() = runComposeUiTest {
        val codes = mutableListOf<String>()
        setContent {
            BarcodeInputDialog(onDismiss = {}, onResult = { codes += it })
        }
        val field = onNode(hasSetTextAction())
        // The surrounding spaces must be trimmed before onResult gets package:1.
        field.performTextInput("  package:1 ")
        field.performImeAction()
        // A blank code must not reach onResult at all.
        field.performTextInput("   ")
        field.performImeAction()
        field.performTextInput("package:2")
        field.performImeAction()
        assertEquals(listOf("package:1", "package:2"), codes)
    }

    @Test
    fun bannersTellTheContentWhetherItMayBeEdited() = runComposeUiTest {
        var canEdit by mutableStateOf(false)
        var seen: Boolean? = null
        setContent {
            // seen records the LocalCanEdit value that Banners provides to its content during
            // composition.
            Banners(canEdit) { seen = LocalCanEdit.current }
        }
        assertEquals(false, seen)
        canEdit = true
        // Waiting for idle lets the content recompose with the new value before it is checked.
        waitForIdle()
        assertEquals(true, seen)
    }

    /**
     * Builds a category with random ids, no colours and modifiedAt at epoch zero; only the name
     * matters to the tests.
     */
    private fun category(name: String) = Category(
        id = CategoryId(Uuid.random()),
        accountId = AccountId(Uuid.random()),
        name = name,
        textColor = null,
        backgroundColor = null,
        modifiedAt = Instant.fromEpochMilliseconds(0),
        deletedAt = null,
    )
}
