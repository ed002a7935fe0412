package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/** Back-pop transition: no enter animation, the current screen slides out to the right; the Int argument is ignored. */
internal val PopRightIndexedOutTransition = {
    scope: AnimatedContentTransitionScope<Scene<*>>, _: Int ->
    EnterTransition.None togetherWith
        scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}
