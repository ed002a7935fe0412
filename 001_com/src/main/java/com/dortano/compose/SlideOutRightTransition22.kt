/*
 * Returns a transform in which the departing scene slides off to the right and the arriving scene
 * appears without motion.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideOutRightTransition22 : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {

  /**
   * All the movement comes from slideOutOfContainer, which moves the old scene right by a distance
   * taken from the scope's container; the new scene stays still.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform = EnterTransition.None togetherWith scope.slideOutOfContainer(towards = SlideDirection.Right)
}
