package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Exiting content slides out to the right, entering content stays put.
 * The Int argument is not used.
 */
object PopExitRightIndexedTransition5 :
    (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {
    override fun invoke(
        scope: AnimatedContentTransitionScope<Scene<*>>,
        transitioningTo: Int,
    ): ContentTransform {
        // transitioningTo plays no part, so every call yields the same pair: the revealed scene
        // shown at once, the outgoing scene slid rightward off-screen.
        return EnterTransition.None togetherWith
            scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
    }
}
