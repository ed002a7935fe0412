package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Pop transition: no enter animation while the outgoing scene slides out to the right.
 */
class PopSlideOutRightSceneS6 : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
  /**
   * Only the outgoing scene moves, sliding off toward the right edge; the incoming scene appears
   * without animation.
   */
  fun AnimatedContentTransitionScope<Scene<*>>.transition() = EnterTransition.None togetherWith slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>) = scope.transition()
  
  /**
   * Holds no state, so one shared instance serves every caller.
   */
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = PopSlideOutRightSceneS6()
  }
}
