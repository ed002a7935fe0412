package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Slide-left forward transition that keeps the exiting screen in its
 * composition until the incoming slide animation finishes.
 */
internal val SlideLeftKeepUntilTransition = {
    scope: AnimatedContentTransitionScope<Scene<*>> ->
    scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left) togetherWith
        with(scope) { ExitTransition.KeepUntilTransitionsFinished }
}
