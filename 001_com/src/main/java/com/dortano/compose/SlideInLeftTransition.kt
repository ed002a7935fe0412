/*
 * Builds the scene transform that slides the incoming scene in toward the left while the old one
 * holds still.
 */
package com.dortano.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.navigation3.scene.Scene

public object SlideInLeftTransition : (AnimatedContentTransitionScope<Scene<*>>) -> ContentTransform {

  /**
   * The slide distance comes from the scope's container size, and KeepUntilTransitionsFinished
   * keeps the outgoing scene present and unmoved until that slide ends.
   */
  override fun invoke(scope: AnimatedContentTransitionScope<Scene<*>>): ContentTransform = scope.slideIntoContainer(towards = SlideDirection.Left) togetherWith with(scope) { ExitTransition.KeepUntilTransitionsFinished }
}
