package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.A
import androidx.compose.foundation.layout.M
import androidx.compose.foundation.layout.aB
import androidx.compose.foundation.layout.aN
import androidx.compose.foundation.layout.aP
import androidx.compose.foundation.layout.aQ
import androidx.compose.foundation.layout.aS
import androidx.compose.material.a.a_2
import androidx.compose.material3.cV
import androidx.compose.material3.cW
import androidx.compose.material3.gb
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.e_2
import androidx.compose.ui.m
import androidx.compose.ui.node.`j$a`
import androidx.compose.ui.o
import androidx.compose.ui.unit.f

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_alternate_customer_label
import com.dortano.compose.generated.resources.ticket_customer_label
import com.dortano.compose.generated.resources.ticket_no_customer_label
import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketChecks
import com.dortano.core.model.TicketStatus

import org.jetbrains.compose.resources.B

/**
 * Composable body that fills a row with the customer's icon, label and name, and with a fallback
 * label when there is no customer.
 */
internal class TicketCustomerBody(
    private val customer: Customer?,
    private val ticket: Ticket,
    private val onClick: () -> Unit
) : Function3<M, Composer, Int, Unit> {

    /**
     * scope is never read, because the row and its children are emitted straight through
     * parentComposer.
     */
    override fun invoke(scope: M, parentComposer: Composer, changed: Int) {
        // When the change bits masked with 0x11 equal 16 and the composer allows skipping, the
        // earlier output is kept and nothing below runs.
        if ((changed and 0x11) == 16 && parentComposer.skipping) {
            parentComposer.skipToGroupEnd()
        } else {
            // The trace key and label are only used when a trace is being recorded and do not
            // affect what is drawn.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -608323257,
                    changed,
                    (-1),
                    "com.dortano.compose.screens.ticket.TicketCustomer.<anonymous> (TicketScreen.kt:537)"
                )
            }
            // Row node: full width, padded, children spaced apart
            val rowModifier = aB.a(aS.a(o.b, 0.0f, 1), f.c(8.0f))
            val arrangement =
                androidx.compose.foundation.layout.f.a(f.c(16.0f)) as androidx.compose.foundation.layout.f.b
            val rowPolicy = aN.a(arrangement, e_2.a.j(), parentComposer, 6)
            // The key hash, local map and materialized modifier are read before the node is
            // opened, so they belong to this call site and not to the row's children.
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(parentComposer, 0)
            val localMap = parentComposer.currentCompositionLocalMap
            val materializedModifier = m.a(parentComposer, rowModifier)
            val nodeFactory = `j$a`.a()
            if (parentComposer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // Every node opened here must be closed by endNode at the bottom in the same pass, or
            // the slot table loses its balance.
            parentComposer.startReusableNode()
            // A new node is created only on first insertion; on recomposition the existing node is
            // reused and only updated.
            if (parentComposer.inserting) {
                parentComposer.createNode(nodeFactory)
            } else {
                parentComposer.useNode()
            }
            // The setters below write to the node that was just created or reused, so they must
            // come after the call above.
            val composer = Updater.constructor_impl(parentComposer)
            Updater.set_impl(composer, rowPolicy, `j$a`.e())
            Updater.set_impl(composer, localMap, `j$a`.d())
            val setCompositeKeyHash = `j$a`.f()
            // The key hash is written again only on insertion or when it differs from the stored
            // value, which avoids redundant updates.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl(composer, materializedModifier, `j$a`.c())
            val rowScope = aQ.a as aP
            // Each branch opens its own replace group with a distinct key, so switching between
            // having and lacking a customer replaces that content instead of reusing mismatched
            // slots.
            if (customer != null) {
                parentComposer.startReplaceGroup(-1364020095)
                cW.a(
                    androidx.compose.material.a.b.Q.a(a_2.a()),
                    B.a(Res.string.ticket_customer_label, parentComposer, 0),
                    null,
                    0L,
                    parentComposer,
                    0,
                    12
                )
                // Box node taking the remaining width of the row
                val weightedModifier = aP.a(rowScope, o.b, 1.0f, false, 2, null)
                val boxPolicy = A.a(e_2.a.a(), false)
                val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(parentComposer, 0)
                val boxLocalMap = parentComposer.currentCompositionLocalMap
                val boxModifier = m.a(parentComposer, weightedModifier)
                val boxFactory = `j$a`.a()
                if (parentComposer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                // A nested node inside the row, opened and closed with the same steps as the row.
                parentComposer.startReusableNode()
                if (parentComposer.inserting) {
                    parentComposer.createNode(boxFactory)
                } else {
                    parentComposer.useNode()
                }
                val boxComposer = Updater.constructor_impl(parentComposer)
                Updater.set_impl(boxComposer, boxPolicy, `j$a`.e())
                Updater.set_impl(boxComposer, boxLocalMap, `j$a`.d())
                val setBoxKeyHash = `j$a`.f()
                if (boxComposer.inserting || boxComposer.rememberedValue() != boxKeyHash) {
                    boxComposer.updateRememberedValue(boxKeyHash)
                    boxComposer.apply(boxKeyHash, setBoxKeyHash)
                }
                Updater.set_impl(boxComposer, boxModifier, `j$a`.c())
                val displayName = customer.displayName
                // This group surrounds the optional name so that its presence or absence does not
                // shift the slots of the content that follows.
                parentComposer.startReplaceGroup(1498237668)
                // With a null display name the box is still emitted but stays empty, which keeps
                // the button in the same position.
                if (displayName != null) {
                    gb.a(
                        displayName,
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        androidx.compose.ui.text.style.o.b(),
                        false,
                        1,
                        0,
                        null,
                        null,
                        parentComposer,
                        0,
                        3120,
                        120830
                    )
                }
                parentComposer.endReplaceGroup()
                // The box is closed before the button, so the button is a sibling in the row
                // rather than a child of the weighted box.
                parentComposer.endNode()
                // The action button is shown only for tickets whose status is OPEN; otherwise
                // onClick is never attached.
                if (ticket.status == TicketStatus.OPEN) {
                    cV.a(
                        onClick,
                        null,
                        false,
                        null,
                        null,
                        TicketScreenComposables.getCustomerActionIcon(),
                        parentComposer,
                        196608,
                        30
                    )
                }
                parentComposer.endReplaceGroup()
            } else {
                parentComposer.startReplaceGroup(-1363126210)
                // This path runs only without a customer; the alternate label is used both as the
                // icon's label and as the visible text.
                if (TicketChecks.hasAlternateCustomer(ticket)) {
                    parentComposer.startReplaceGroup(-1363102929)
                    cW.a(
                        androidx.compose.material.a.b.P.a(a_2.a()),
                        B.a(Res.string.ticket_alternate_customer_label, parentComposer, 0),
                        null,
                        0L,
                        parentComposer,
                        0,
                        12
                    )
                    // The same string resource is read a second time for the text.
                    val label = B.a(Res.string.ticket_alternate_customer_label, parentComposer, 0)
                    gb.a(
                        label,
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        androidx.compose.ui.text.style.o.b(),
                        false,
                        1,
                        0,
                        null,
                        null,
                        parentComposer,
                        0,
                        3120,
                        120830
                    )
                    parentComposer.endReplaceGroup()
                } else {
                    parentComposer.startReplaceGroup(-1362668247)
                    cW.a(
                        androidx.compose.material.a.b.Q.a(a_2.a()),
                        B.a(Res.string.ticket_customer_label, parentComposer, 0),
                        null,
                        0L,
                        parentComposer,
                        0,
                        12
                    )
                    // With neither a customer nor an alternate, the customer icon is shown
                    // together with the no-customer text.
                    val label = B.a(Res.string.ticket_no_customer_label, parentComposer, 0)
                    gb.a(
                        label,
                        null,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        androidx.compose.ui.text.style.o.b(),
                        false,
                        1,
                        0,
                        null,
                        null,
                        parentComposer,
                        0,
                        3120,
                        120830
                    )
                    parentComposer.endReplaceGroup()
                }
                // Closes the outer no-customer group only after whichever inner group was opened
                // has been closed.
                parentComposer.endReplaceGroup()
            }
            // Closes the row node opened at the top, after all branch groups have ended.
            parentComposer.endNode()
        }
    }
}
