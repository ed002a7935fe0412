/*
 * Gives a Scene transition in which the new content shows without animation while the old content
 * leaves rightward; as an object of function type it can be passed directly as that callback.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/** Exiting content slides out to the right, entering content stays put. */
object PopExitRightTransition3 :
    (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform {
        // The outgoing scene alone moves; the slide direction Right sends it toward the
        // container's right edge.
        return EnterTransition.None togetherWith
            scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
    }
}
