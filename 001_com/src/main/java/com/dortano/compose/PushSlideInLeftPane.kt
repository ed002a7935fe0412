package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Push transition: the incoming scene slides in towards the left while the current one is kept
 * until the transitions finish.
 */
class PushSlideInLeftS13 : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {
  /**
   * Left moves the incoming scene in from the right edge, while the outgoing scene stays put until
   * every transition ends.
   */
  fun AnimatedContentTransitionScope<Scene<*>>.transition() = slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left) togetherWith ExitTransition.KeepUntilTransitionsFinished
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>) = scope.transition()
  
  /**
   * Holds no state, so one shared instance serves every caller.
   */
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = PushSlideInLeftS13()
  }
}
