package com.dortano.compose.components

import androidx.compose.foundation.layout.bL
import androidx.compose.material.a.a_2
import androidx.compose.material.a.b.o
import androidx.compose.material3.fK
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.m
import androidx.compose.ui.unit.f

// Content of PictureView's left control: a 48dp icon described as "left".
internal class PictureViewLeftIcon(private val modifier: Modifier) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed equal 2 and the composer may skip, the previous output
        // is kept and nothing is emitted again.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Recorded only while a trace is running; the label ties this content to its
                // PictureView source position.
                traceEventStart(
                    837864880, changed, -1,
                    "com.dortano.compose.components.PictureView.<anonymous>.<anonymous>.<anonymous> (PictureView.kt:86)"
                )
            }
            val sizedModifier = bL.c(modifier, f.c(48.0f))
            val icon = o.a(a_2.a())
            fK.a(icon, "left", sizedModifier, m.e(), composer, 3120, 0)
            if (isTraceInProgress()) {
            }
        }
    }
}
