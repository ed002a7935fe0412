package com.dortano.core.common.util

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest

/**
 * Runs [transform] on the latest values of [first] and [second], cancelling the run for the
 * previous values when either flow emits.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <A, B, R> combineTransformPair(
    first: Flow<A>,
    second: Flow<B>,
    transform: suspend FlowCollector<R>.(A, B) -> Unit,
): Flow<R> = combine(first, second, ::Pair).transformLatest { (a, b) -> transform(a, b) }

/** As [combineTransformPair], for three flows. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <A, B, C, R> combineTransformTriple(
    first: Flow<A>,
    second: Flow<B>,
    third: Flow<C>,
    transform: suspend FlowCollector<R>.(A, B, C) -> Unit,
): Flow<R> = combine(first, second, third, ::Triple).transformLatest { (a, b, c) -> transform(a, b, c) }
