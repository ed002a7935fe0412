package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/** Pop transition: no enter animation, the current screen slides out to the right. */
internal val PopRightSlideExitTransition = {
    scope: AnimatedContentTransitionScope<Scene<*>> ->
    EnterTransition.None togetherWith
        scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}
