package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Pop transition: the incoming screen appears without animation while the
 * outgoing screen slides out to the right.
 */
object PopSlideOutSecondTransition : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
    /**
     * The incoming screen has no enter animation, so it is fully visible from the first frame.
     */
    private fun createTransition(
        scope: AnimatedContentTransitionScope<Scene<*>>,
    ): ContentTransform = EnterTransition.None togetherWith
        /**
         * Slides the full container width, ending just past the right edge.
         */
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Right,
        )

    /**
     * Each call builds a new transform from the given scope.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform =
        createTransition(scope)
}
