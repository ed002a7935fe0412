/*
 * Returns a transform that slides the arriving scene in toward the left and does not animate the
 * departing one.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideInLeftTransition42 : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {

  /**
   * With KeepUntilTransitionsFinished as the exit, the departing scene stays on screen, unmoved,
   * for as long as the leftward enter slide is running.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform = scope.slideIntoContainer(towards = SlideDirection.Left) togetherWith with(scope) { ExitTransition.KeepUntilTransitionsFinished }
}
