/*
 * Binds one TicketItem to a callback as a no-argument function that calls callback(item).
 */
package com.dortano.compose.components

import com.dortano.core.model.TicketItem

internal class ItemClickAction(
    private val callback: (TicketItem) -> Unit,
    private val item: TicketItem
) : () -> Unit {
    override fun invoke() {
        callback(item)
    }
}
