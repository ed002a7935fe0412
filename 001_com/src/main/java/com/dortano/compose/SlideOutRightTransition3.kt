/*
 * Builds a scene transition with no enter animation for the incoming scene, while the outgoing
 * scene slides out of the container toward the right edge.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

private val SlideOutRightTransition: AnimatedContentTransitionScope<Scene<*>>.() -> ContentTransform = {
    EnterTransition.None togetherWith slideOutOfContainer(SlideDirection.Right)
}
