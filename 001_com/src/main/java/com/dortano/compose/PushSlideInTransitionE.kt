/*
 * Builds a forward-navigation animation where the new scene slides in leftward over the old one,
 * which stays visible until the transition ends.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

object PushSlideInTransitionE : Function1<AnimatedContentTransitionScope<Scene<*>>, ContentTransform> {
    /**
     * The with(scope) block is needed because KeepUntilTransitionsFinished is a member extension
     * of the transition scope and is not reachable outside it.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform =
        scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left) togetherWith with(scope) { ExitTransition.KeepUntilTransitionsFinished }
}
