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
object PopSlideOutIndexedTransition : (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {
    /**
     * swipeEdge never affects the result, so every value gives the same pop.
     */
    private fun createTransition(
        scope: AnimatedContentTransitionScope<Scene<*>>,
        @Suppress("unused") swipeEdge: Int,
    ): ContentTransform = EnterTransition.None togetherWith
        /**
         * The incoming screen shows at once. The outgoing one slides one full container width to
         * the right.
         */
        scope.slideOutOfContainer(
            towards = AnimatedContentTransitionScope.SlideDirection.Right,
        )

    /**
     * Accepts the extra Int only so the two-argument signature fits.
     */
    override fun invoke(
        scope: AnimatedContentTransitionScope<Scene<*>>,
        swipeEdge: Int,
    ): ContentTransform = createTransition(scope, swipeEdge)
}
