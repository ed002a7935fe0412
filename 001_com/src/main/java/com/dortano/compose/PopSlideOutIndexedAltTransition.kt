package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Pop transition taking an extra Int argument, which is ignored;
 * the outgoing screen slides out to the right.
 */
object PopSlideOutIndexedAltTransition : (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {
    /**
     * swipeEdge is passed in but never read, so every value yields an identical pop.
     */
    private fun createTransition(
        scope: AnimatedContentTransitionScope<Scene<*>>,
        @Suppress("unused") swipeEdge: Int,
    ): ContentTransform = EnterTransition.None togetherWith
        /**
         * The outgoing screen slides one full container width to the right.
         */
        scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)

    /**
     * Accepts the extra Int only so the two-argument signature fits.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Scene<*>>,
        swipeEdge: Int,
    ): ContentTransform = createTransition(scope, swipeEdge)
}
