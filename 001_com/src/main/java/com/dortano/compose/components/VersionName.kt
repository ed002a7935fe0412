package com.dortano.compose.components

/** Holder for an optional version name. */
private class VersionName(val value: String?)
