package com.dortano.compose.session

/** Why an enrollment was started from the idle screen. */
enum class EnrollmentPurpose {
    SignInOrEnroll,
    RegisterCard,
    ResetPin,
}
