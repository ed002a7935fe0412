package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

/**
 * Pop transition: no enter animation while the outgoing scene slides out to the right.
 * The integer argument is ignored.
 */
class PopSlideOutRightIndexedEntryS15 : (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {
  /**
   * The index never reaches the transform, so every call gives the same pop animation.
   */
  fun AnimatedContentTransitionScope<Scene<*>>.transition(index: Int): ContentTransform = EnterTransition.None togetherWith slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>, index: Int) = scope.transition(index)
  
  /**
   * Holds no state, so one shared instance serves every caller, read from Java as a static field.
   */
  companion object {
    /**
     * Shared instance.
     */
    @JvmField
    val instance = PopSlideOutRightIndexedEntryS15()
  }
}
