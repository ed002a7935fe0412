/*
 * Produces a scene transform that moves the departing scene out toward the right and shows the
 * arriving one without motion.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideOutRightIndexedTransition3 : (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {

  /**
   * Only the exit animates here: the outgoing scene slides right by an offset from the scope's
   * container, while EnterTransition.None leaves the new scene static.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>, index: Int): ContentTransform = EnterTransition.None togetherWith scope.slideOutOfContainer(towards = SlideDirection.Right)
}
