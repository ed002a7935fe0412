package com.dortano.compose.screens.payment

import com.dortano.core.data.payment.PaymentRecord

/**
 * The [PaymentStatus] is either paid (with an optional warning), waiting for a till selection, or not paid.
 */

sealed interface PaymentStatus {

    /**
     * A null warning means the payment went through with nothing to flag.
     */
    data class Paid(val warning: PaymentRecord?) : PaymentStatus

    data object TillSelectionRequired : PaymentStatus

    data object NotPaid : PaymentStatus
}
