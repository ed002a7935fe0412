package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/** Slides the new scene in to the left; the old one stays until the transition finishes. */
private val PushForwardTransition: AnimatedContentTransitionScope<Scene<*>>.() -> ContentTransform = {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
    ) togetherWith ExitTransition.KeepUntilTransitionsFinished
}
