/*
 * Checks the navigation library on its own: a NavDisplay over a NavBackStack of two private keys
 * shows the top entry, and adding or removing at the end switches the shown text. Display-wide and
 * per-entry transitions are set, but only the shown text and the final stack are asserted.
 */
package com.dortano.compose

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class NavigationTest {
    private data object Home : NavKey
    private data class Detail(val id: Int) : NavKey

    @Test
    fun pushShowsTheNewEntryAndPopShowsThePreviousOne() = runComposeUiTest {
        // The stack starts with Home alone, so the first screen shows home.
        val backStack = NavBackStack<NavKey>(Home)
        setContent {
            NavDisplay(
                backStack,
                transitionSpec = PushSlideInTransitionD,
                popTransitionSpec = PopSlideOutTransitionC,
                entryProvider = entryProvider {
                    entry<Home> { Text("home") }
                    // Detail's metadata sets its own push and pop transitions in place of the
                    // display-wide ones.
                    entry<Detail>(
                        metadata = NavDisplay.transitionSpec(PushEnterLeftTransition2) +
                            NavDisplay.popTransitionSpec(PopExitRightTransition4),
                    ) { Text("detail ${it.id}") }
                },
            )
        }
        onNodeWithText("home").assertExists()

        runOnIdle { backStack.add(Detail(7)) }
        onNodeWithText("detail 7").assertExists()
        onNodeWithText("home").assertDoesNotExist()

        // Removing the last element acts as the pop and leaves only Home, which the final
        // assertion confirms.
        runOnIdle { backStack.removeAt(backStack.lastIndex) }
        onNodeWithText("home").assertExists()
        onNodeWithText("detail 7").assertDoesNotExist()
        assertEquals(listOf<NavKey>(Home), backStack.toList())
    }
}
