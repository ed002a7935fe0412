package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.A
import androidx.compose.foundation.layout.M
import androidx.compose.foundation.layout.aB
import androidx.compose.foundation.layout.aN
import androidx.compose.foundation.layout.aP
import androidx.compose.foundation.layout.aQ
import androidx.compose.foundation.layout.aS
import androidx.compose.material.a.a_2
import androidx.compose.material.a.b.v
import androidx.compose.material3.cV
import androidx.compose.material3.cW
import androidx.compose.material3.gb
import androidx.compose.material3.gi
import androidx.compose.material3.gk
import androidx.compose.material3.gu
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.ui.e_2
import androidx.compose.ui.layout.ak
import androidx.compose.ui.m
import androidx.compose.ui.node.j
import androidx.compose.ui.o
import androidx.compose.ui.unit.f

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_no_vehicle_text
import com.dortano.compose.generated.resources.ticket_vehicle_icon_description
import com.dortano.compose.generated.resources.ticket_vehicle_name_fallback
import com.dortano.core.model.TicketChecks
import com.dortano.core.model.Ticket
import com.dortano.core.model.Vehicle

import org.jetbrains.compose.resources.B

internal class TicketVehicleContent(
    private val ticket: Ticket?,
    private val vehicle: Vehicle?,
    private val onClick: () -> Unit,
) : Function3<M, Composer, Int, Unit> {
    override fun invoke(
        it: M,
        composer: Composer,
        changed: Int,
    ) {
        val modifier: o = aS.a(aB.a(o.b, f.c(8f)), 0f, 1)
        val horizontal: androidx.compose.foundation.layout.f.b = androidx.compose.foundation.layout.f.a(f.c(16f))
        val column = e_2.a.j()
        // Row holding the vehicle icon and the vehicle details
        val columnMeasurePolicy: ak = aN.a(horizontal, column, composer, 6)
        val currentCompositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
        val materializedModifier: o = m.a(composer, modifier)
        val applier: Applier<*> = composer.applier
        if (applier !is Applier) {
            ComposablesKt.invalidApplier()
        }
        // Starts the row node, which must be closed by the endNode at the bottom. A new node is
        // created only while inserting; on recomposition the existing node is reused.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(j.a.a())
        } else {
            composer.useNode()
        }
        val updater: Updater<j> = Updater(composer)
        updater.set(columnMeasurePolicy, j.a.e())
        updater.set(currentCompositionLocalMap, j.a.d())
        val currentValue: Any? = composer.rememberedValue()
        // The composite key hash is re-applied only on first insertion or when it differs from the
        // remembered value, so an unchanged row skips that update.
        if (composer.inserting || currentValue != currentCompositeKeyHash) {
            composer.updateRememberedValue(currentCompositeKeyHash)
            composer.apply(currentCompositeKeyHash, j.a.f())
        }
        updater.set(materializedModifier, j.a.c())
        val columnScopeInstance: aQ = aQ.a
        cW.a(v.a(a_2.a()), B.a(Res.string.ticket_vehicle_icon_description, composer, 0), null, 0L, composer, 0, 12)
        // The branches are checked in order, so a ticket with no void note that passes isPrintable
        // always gets the tooltip, even when vehicle is null.
        if (ticket?.voidNote == null && TicketChecks.isPrintable(ticket)) {
            // Each branch opens a replace group with its own key so the composer can tell the
            // branches apart when the ticket changes; the single endReplaceGroup below closes
            // whichever one was opened.
            composer.startReplaceGroup(859041001)
            val positionProvider: androidx.compose.ui.window.B = gi.a(0f, composer, 0, 1)
            val tooltip = TicketScreenComposables.getVehicleTooltip()
            val tooltipState: gu = gk.a(false, false, null, composer, 0, 7)
            gk.a(positionProvider, tooltip, tooltipState, null, false, false, TicketScreenComposables.getVehicleTooltipContent(), composer, 1572912, 56)
        } else if (vehicle == null && TicketChecks.isPrintable(ticket)) {
            composer.startReplaceGroup(861152171)
            val descriptionText: String = B.a(Res.string.ticket_no_vehicle_text, composer, 0)
            gb.a(descriptionText, null, 0L, 0L, null, null, null, 0L, null, null, 0L, androidx.compose.ui.text.style.o.b(), false, 1, 0, null, null, composer, 0, 3120, 120830)
        } else {
            composer.startReplaceGroup(861388112)
            val weightedModifier: o = aP.a(columnScopeInstance, o.b, 1.0f, false, 2, null)
            val vehicleAlignment: e_2 = e_2.a.a()
            // Box with the vehicle name, taking the remaining width of the row
            val boxMeasurePolicy: ak = A.a(vehicleAlignment, false)
            val ownerKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val ownerCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val weightedModifierMaterialized: o = m.a(composer, weightedModifier)
            val ownerApplier: Applier<*> = composer.applier
            if (ownerApplier !is Applier) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(j.a.a())
            } else {
                composer.useNode()
            }
            val ownerUpdater: Updater<j> = Updater(composer)
            ownerUpdater.set(boxMeasurePolicy, j.a.e())
            ownerUpdater.set(ownerCompositionLocalMap, j.a.d())
            val ownerKey: Any? = composer.rememberedValue()
            if (composer.inserting || ownerKey != ownerKeyHash) {
                composer.updateRememberedValue(ownerKeyHash)
                composer.apply(ownerKeyHash, j.a.f())
            }
            ownerUpdater.set(weightedModifierMaterialized, j.a.c())
            // A null ticket or a null display name both fall back to the localized vehicle-name
            // label.
            var displayName: String? = if (ticket != null) TicketChecks.getDisplayName(ticket) else null
            // The resource lookup is a composable call made only on the fallback path, so it sits
            // in its own group to keep slot positions stable whether or not it runs.
            composer.startReplaceGroup(-1791455535)
            if (displayName == null) {
                displayName = B.a(Res.string.ticket_vehicle_name_fallback, composer, 0)
            }
            composer.endReplaceGroup()
            gb.a(displayName, null, 0L, 0L, null, null, null, 0L, null, null, 0L, androidx.compose.ui.text.style.o.b(), false, 1, 0, null, null, composer, 0, 3120, 120830)
            // Closes the weighted box, so the optional button below is laid out in the row beside
            // it rather than inside it.
            composer.endNode()
            // The button needs both a printable ticket and a zero-price note. A null ticket never
            // shows it.
            if (TicketChecks.isPrintable(ticket) && ticket?.zeroPriceNote != null) {
                cV.a(onClick, null, false, null, null, TicketScreenComposables.getStyledText(), composer, 196608, 30)
            }
        }
        // Closes the replace group from whichever of the three branches ran.
        composer.endReplaceGroup()
        // Closes the row node opened by startReusableNode above.
        composer.endNode()
    }
}
