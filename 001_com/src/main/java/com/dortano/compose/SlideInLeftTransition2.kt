/*
 * Builds a scene transition that slides the incoming scene in leftward from the right edge while
 * the outgoing scene stays put until the running transitions finish.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

private val SlideInLeftTransition: AnimatedContentTransitionScope<Scene<*>>.() -> ContentTransform = {
    slideIntoContainer(SlideDirection.Left) togetherWith ExitTransition.KeepUntilTransitionsFinished
}
