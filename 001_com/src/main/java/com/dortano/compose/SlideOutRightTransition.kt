/*
 * Builds the transform for a scene change that slides the outgoing scene out to the right with no
 * enter animation.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideOutRightTransition : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {

  /**
   * EnterTransition.None shows the revealed scene at once, so the only motion is the leaving scene
   * sliding rightward by an offset from the container.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform = EnterTransition.None togetherWith scope.slideOutOfContainer(towards = SlideDirection.Right)
}
