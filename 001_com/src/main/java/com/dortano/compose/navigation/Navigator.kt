package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavBackStack
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn

/** Whether the shown route takes the whole window (no navigation suite) or sits beside it. */
enum class ConfigurationType {
    Normal,
    Fullscreen;

    fun isFullscreen(): Boolean = this == Fullscreen
}

/** The route on top of the back stack and how it is laid out. */
data class NavigatorState(val route: Route) {
    val configurationType: ConfigurationType
        get() = if (route.isFullscreen) ConfigurationType.Fullscreen else ConfigurationType.Normal
}

/**
 * The back stack of [Route] keys the navigation display shows. A tab ([navigate]) starts a new stack;
 * screens [push] onto it and [pop] back.
 */
@Inject
@SingleIn(AppScope::class)
class Navigator {
    val backStack: NavBackStack<Route> = NavBackStack(Route.TicketList)

    val currentState: NavigatorState get() = NavigatorState(backStack.last())

    fun navigate(route: Route) {
        if (backStack.size == 1 && backStack.last() == route) return
        backStack.clear()
        backStack.add(route)
    }

    fun push(route: Route) {
        backStack.add(route)
    }

    /** Goes back one screen; the first screen of a stack stays. */
    fun pop() {
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
    }
}
