package com.dortano.core.domain.usecase

/** A cash payment that needs a till, and no open till was chosen or bound to this device. */
class TillException(message: String) : RuntimeException(message)
