package com.dortano.compose

import androidx.lifecycle.ViewModel
import com.dortano.compose.app.SessionGraph

/**
 * Holds the session graph for the current authenticated (user, account) pair.
 */
internal class SessionGraphViewModel(
    val graph: SessionGraph,
) : ViewModel()
