/*
 * Keeps ready-made composable lambdas in one object, so each lambda is created once and the same
 * instance can be handed to the ticket search bar, its rows and its dialog on every recomposition.
 * Each lambda resolves its strings and drawables from the generated Res only when it is composed,
 * so the text follows the current locale. The two RowScope lambdas can only be invoked inside a
 * Row-like receiver, while the others take no receiver.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.banner_icon
import com.dortano.compose.generated.resources.dialog_text
import com.dortano.compose.generated.resources.row_suffix_text
import com.dortano.compose.generated.resources.row_text
import com.dortano.compose.generated.resources.search_bar_action_description
import com.dortano.compose.generated.resources.search_bar_action_icon
import com.dortano.compose.generated.resources.search_bar_icon
import com.dortano.compose.generated.resources.search_bar_icon_description
import com.dortano.compose.generated.resources.search_bar_placeholder
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Singleton composable wrappers for ticket search bar.
 */
internal object TicketSearchBarSingletons {
    /**
     * Cached single-line placeholder text, hidden from accessibility semantics.
     */
    val searchIconLambda =
        @Composable {
            // Despite the lambda's name, this draws the placeholder text, not an icon. The empty
            // clearAndSetSemantics block removes the text from the accessibility tree, and
            // maxLines 1 with Ellipsis cuts a long translation off with an ellipsis instead of
            // wrapping it.
            Text(
                text = stringResource(Res.string.search_bar_placeholder),
                modifier =
                    Modifier.clearAndSetSemantics { },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

    /**
     * Cached search bar icon composable.
     */
    val trailingIconLambda =
        @Composable {
            // Draws the search_bar_icon drawable, with search_bar_icon_description given as its
            // accessibility label.
            Icon(
                painter =
                    painterResource(
                        Res.drawable.search_bar_icon,
                    ),
                contentDescription =
                    stringResource(
                        Res.string.search_bar_icon_description,
                    ),
            )
        }

    /**
     * Cached action icon composable.
     */
    val clearIconLambda =
        @Composable {
            // Draws the search_bar_action_icon drawable, labelled by
            // search_bar_action_description.
            Icon(
                painter =
                    painterResource(
                        Res.drawable.search_bar_action_icon,
                    ),
                contentDescription =
                    stringResource(
                        Res.string.search_bar_action_description,
                    ),
            )
        }

    /**
     * Cached row text composable.
     */
    val rowTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.row_text),
        )
    }

    /**
     * Cached second row text composable.
     */
    val rowSuffixLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.row_suffix_text),
        )
    }

    /**
     * Cached dialog text composable.
     */
    val dialogTextLambda =
        @Composable {
            // Shows the dialog_text string as plain text.
            Text(text = stringResource(Res.string.dialog_text))
        }

    /**
     * Cached support text composable.
     */
    val supportTextLambda =
        @Composable {
            // Uses the same dialog_text resource as dialogTextLambda, so editing that string
            // changes both.
            Text(text = stringResource(Res.string.dialog_text))
        }

    /**
     * Cached banner icon composable.
     */
    val bannerLambda =
        @Composable {
            // IconComponent takes the drawable resource itself rather than a painter, and its
            // description also comes from dialog_text.
            IconComponent(
                icon = Res.drawable.banner_icon,
                contentDescription =
                    stringResource(
                        Res.string.dialog_text,
                    ),
            )
        }
}
