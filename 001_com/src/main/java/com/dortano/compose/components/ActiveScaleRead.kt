package com.dortano.compose.components

import kotlinx.coroutines.Job

/**
 * In-flight scale-read state: the [source] being read, the [targetField] it fills, the current
 * [phase], and the cancellable [job] running the read.
 */
data class ActiveScaleRead<F>(
    val source: ScaleReadSource,
    val targetField: F,
    val phase: ReadPhase,
    val job: Job,
)
