/*
 * Gives the payment package the till's PaymentRecord warning type under its own name.
 */
package com.dortano.core.data.payment

typealias PaymentRecord = com.dortano.core.data.till.PaymentRecord
