package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.A
import androidx.compose.foundation.layout.D
import androidx.compose.foundation.layout.E
import androidx.compose.foundation.layout.M
import androidx.compose.foundation.layout.aS
import androidx.compose.material3.cV
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.e_2
import androidx.compose.ui.layout.t
import androidx.compose.ui.m
import androidx.compose.ui.node.`j$a`
import androidx.compose.ui.o

import com.dortano.compose.components.PictureView
import com.dortano.core.model.Picture

/**
 * Composable body that shows a picture inside a box, with a button that appears only when the
 * picture is editable.
 */
internal class TicketPictureBody(
    private val picture: Picture,
    private val isEditable: Boolean,
    private val onClick: () -> Unit
) : Function3<M, Composer, Int, Unit> {

    /**
     * The box node opened below must be closed by the endNode at the end of the same pass.
     */
    override fun invoke(scope: M, parentComposer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && parentComposer.skipping) {
            parentComposer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -418384499,
                    changed,
                    (-1),
                    "com.dortano.compose.screens.ticket.TicketPicture.<anonymous> (TicketScreen.kt:465)"
                )
            }
            // Box node holding the picture and the optional overlay button
            val boxPolicy = A.a(e_2.a.a(), false)
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(parentComposer, 0)
            val localMap = parentComposer.currentCompositionLocalMap
            // The box receives the plain modifier, so any sizing comes from its content.
            val materializedModifier = m.a(parentComposer, o.b)
            val nodeFactory = `j$a`.a()
            if (parentComposer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            parentComposer.startReusableNode()
            if (parentComposer.inserting) {
                parentComposer.createNode(nodeFactory)
            } else {
                parentComposer.useNode()
            }
            // Policy, local map, key hash and modifier are applied to the node created or reused
            // just above, so they must follow that call.
            val composer = Updater.constructor_impl(parentComposer)
            Updater.set_impl(composer, boxPolicy, `j$a`.e())
            Updater.set_impl(composer, localMap, `j$a`.d())
            val setCompositeKeyHash = `j$a`.f()
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl(composer, materializedModifier, `j$a`.c())
            // The box scope is needed only for placing the button.
            val boxScope = E.a as D
            val pictureModifier = aS.c(o.b, 0.0f, 1)
            // The mask 236 marks arguments 2, 3, 5, 6 and 7 as defaults, so the picture, the
            // modifier and the layout value are the only ones passed explicitly.
            PictureView.display(
                picture,
                pictureModifier,
                null,
                0L,
                t.a.a(),
                null,
                null,
                0.0f,
                parentComposer,
                24624,
                236
            )
            // The fixed-key group keeps slot positions stable whether or not the button is
            // emitted.
            parentComposer.startReplaceGroup(1594634682)
            if (isEditable) {
                // The button is emitted after the picture in the same box, so it is placed on top
                // of the picture.
                val buttonModifier = boxScope.a(o.b, e_2.a.h())
                cV.a(
                    onClick,
                    buttonModifier,
                    false,
                    null,
                    null,
                    TicketScreenComposables.getIconSpacer(),
                    parentComposer,
                    196608,
                    28
                )
            }
            parentComposer.endReplaceGroup()
            parentComposer.endNode()
        }
    }
}
