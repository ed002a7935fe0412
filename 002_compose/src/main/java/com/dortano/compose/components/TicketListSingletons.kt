/*
 * Keeps lazy-list item content as single lambda instances with a LazyItemScope receiver, so each
 * one can be passed directly as a lazy list item.
 */
package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_list_message
import org.jetbrains.compose.resources.stringResource

object TicketListSingletons {
    val ticketItemPreview: @Composable LazyItemScope.() -> Unit = {
        EmptyTicketList()
    }
    /**
     * Only this slot shows text, resolving the localized ticket list message when composed.
     */
    val ticketItemWithIcon: @Composable LazyItemScope.() -> Unit = {
        TicketListMessage(stringResource(
            Res.string.ticket_list_message
        ))
    }
    val ticketItem: @Composable LazyItemScope.() -> Unit = {
        EmptyTicketList()
    }
}
