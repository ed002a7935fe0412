/*
 * Defines a private enum with three constants, visible only inside this file.
 */
package com.dortano.compose.components

private enum class EditorSlot { Main, Photo, Keypad }
