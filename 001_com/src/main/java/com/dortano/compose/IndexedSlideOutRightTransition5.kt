/*
 * Builds a scene transition that ignores its Int argument, brings the incoming scene in without
 * animation, and slides the outgoing scene out to the right.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

private val IndexedSlideOutRightTransition: AnimatedContentTransitionScope<Scene<*>>.(Int) -> ContentTransform = {
    EnterTransition.None togetherWith slideOutOfContainer(SlideDirection.Right)
}
