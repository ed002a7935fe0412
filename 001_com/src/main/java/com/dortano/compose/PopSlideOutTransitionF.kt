/*
 * Builds a back-navigation animation in which the scene underneath appears at once while the scene
 * being left slides out toward the right.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

object PopSlideOutTransitionF : Function1<AnimatedContentTransitionScope<Scene<*>>, ContentTransform> {
    /**
     * The slide is measured by the scope's container, so the exit distance follows the current
     * content size.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform =
        EnterTransition.None togetherWith scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}
