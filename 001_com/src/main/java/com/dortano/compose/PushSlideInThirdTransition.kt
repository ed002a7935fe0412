package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Push transition: the incoming screen slides in from the left while the
 * outgoing screen is kept until the transitions finish.
 */
object PushSlideInThirdTransition : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
    /**
     * The incoming screen moves leftward from the right edge. The old screen stays in place,
     * unanimated, until every transition has finished.
     */
    private fun createTransition(
        scope: AnimatedContentTransitionScope<Scene<*>>,
    ): ContentTransform = scope.slideIntoContainer(
        towards = AnimatedContentTransitionScope.SlideDirection.Left,
    ) togetherWith with(scope) { ExitTransition.KeepUntilTransitionsFinished }

    /**
     * Each call builds a new transform from the given scope.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform =
        createTransition(scope)
}
