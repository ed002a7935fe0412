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
object PopSlideOutAltTransition : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
    /**
     * With no enter animation, the incoming screen is fully visible at once under the departing
     * one.
     */
    private fun createTransition(
        scope: AnimatedContentTransitionScope<Scene<*>>,
    ): ContentTransform = EnterTransition.None togetherWith
        /**
         * Positional direction argument; the result is the same as the named form.
         */
        scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)

    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform =
        createTransition(scope)
}
