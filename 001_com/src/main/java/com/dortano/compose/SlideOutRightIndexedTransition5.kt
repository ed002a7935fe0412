/*
 * Returns the scene-change transform that slides the outgoing scene out to the right with no
 * animation on the incoming side.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideOutRightIndexedTransition5 : (AnimatedContentTransitionScope<Scene<*>>, Int) -> ContentTransform {

  /**
   * With EnterTransition.None as the enter half, the incoming scene is simply shown, and the
   * rightward exit slide is the single moving part.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>, index: Int): ContentTransform = EnterTransition.None togetherWith scope.slideOutOfContainer(towards = SlideDirection.Right)
}
