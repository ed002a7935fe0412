package com.dortano.core.model

/** The state of a LeadsOnline submission, failing with an error of type [E]. */
sealed interface LeadsState<out E> {
    class Idle<out E> : LeadsState<E> {
        override fun equals(other: Any?): Boolean = other is Idle<*>

        override fun hashCode(): Int = 1
    }

    class Loading<out E> : LeadsState<E> {
        override fun equals(other: Any?): Boolean = other is Loading<*>

        override fun hashCode(): Int = 2
    }

    data class Failure<out E>(val failure: E) : LeadsState<E> {
        fun error(): E = failure
    }

    companion object {
        /** The state after a submission: idle when it went through, else its [error]. */
        fun <E> Loaded(error: E?): LeadsState<E> = if (error == null) Idle() else Failure(error)
    }
}
