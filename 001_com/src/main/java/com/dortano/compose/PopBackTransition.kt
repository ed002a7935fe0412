/*
 * Back transition: the revealed scene appears with no enter animation while the departing scene
 * slides out.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * The departing scene leaves toward the right edge of the container.
 */
private val PopBackTransition: AnimatedContentTransitionScope<Scene<*>>.() -> ContentTransform = {
    EnterTransition.None togetherWith
        slideOutOfContainer(
            AnimatedContentTransitionScope.SlideDirection.Right,
        )
}
