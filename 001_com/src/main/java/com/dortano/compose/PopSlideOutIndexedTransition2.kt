/*
 * Builds the back-navigation animation for an indexed transition slot, where the incoming scene
 * appears without animation while the outgoing scene slides off toward the right edge.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

object PopSlideOutIndexedTransition2 : Function2<AnimatedContentTransitionScope<Scene<*>>, Int, ContentTransform> {
    /**
     * The index argument does not change the result, so every call gives the same enter-none,
     * slide-right exit pairing.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>, index: Int): ContentTransform =
        EnterTransition.None togetherWith scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}
