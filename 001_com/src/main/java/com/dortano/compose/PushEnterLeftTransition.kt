package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/** Entering content slides in from the left, exiting content stays until the transition finishes. */
object PushEnterLeftTransition :
    (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform {
        // Left names the motion: the new scene travels leftward into place.
        return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left) togetherWith
            // This is a scope extension, hence with(scope). The old scene holds still beneath
            // until the slide ends.
            with(scope) { ExitTransition.KeepUntilTransitionsFinished }
    }
}
