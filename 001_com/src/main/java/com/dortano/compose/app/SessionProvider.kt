/*
 * Groups the session dependencies an implementer must supply: a manager, an event source, a store,
 * and factories for sign-in, enrollment and PIN-length components. AppGraph extends this
 * interface, so the app graph exposes them too.
 */
package com.dortano.compose.app

import com.dortano.compose.session.EnrollmentViewModel
import com.dortano.compose.session.PinLengthController
import com.dortano.compose.session.SessionEvents
import com.dortano.compose.session.SessionManager2
import com.dortano.compose.session.SessionStore
import com.dortano.compose.session.SessionViewModel

interface SessionProvider {

    val sessionManager: SessionManager2

    val sessionEvents: SessionEvents

    val sessionStore: SessionStore

    val signInFlow: SessionViewModel.Factory

    val enrollmentFactory: EnrollmentViewModel.EnrollmentViewModelFactory

    val sessionCallbacks: PinLengthController.Factory
}
