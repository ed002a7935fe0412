package com.dortano.compose.components

/** Holder for an optional version name. */
internal class VersionName(val value: String?)
