/*
 * Back transition that takes an Int: the revealed scene appears instantly while the departing
 * scene slides out.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * The Int argument is ignored, so every index gets the same slide to the right.
 */
private val PopBackWithIndexTransition:
    AnimatedContentTransitionScope<Scene<*>>.(Int) -> ContentTransform = { _ ->
    EnterTransition.None togetherWith
        slideOutOfContainer(
            AnimatedContentTransitionScope.SlideDirection.Right,
        )
}
