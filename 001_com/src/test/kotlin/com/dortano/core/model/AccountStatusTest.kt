/*
 * Checks how AccountStatus reads its wire strings and which statuses isValid accepts: active,
 * trialing and past_due pass, five others fail.
 */
package com.dortano.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccountStatusTest {
    @Test
    fun activeTrialingAndPastDueAccountsMayUseTheProgram() {
        assertTrue(AccountStatus.fromValue("active").isValid())
        assertTrue(AccountStatus.fromValue("trialing").isValid())
        assertTrue(AccountStatus.fromValue("past_due").isValid())
        listOf("canceled", "unpaid", "incomplete", "incomplete_expired", "paused").forEach {
            // The status is the assertion message, so a failure names it.
            assertFalse(AccountStatus.fromValue(it).isValid(), it)
        }
    }

    @Test
    fun anUnknownStatusIsNullOrAnError() {
        assertEquals(AccountStatus.PAST_DUE, AccountStatus.fromString("past_due"))
        // fromString is case-sensitive and returns null on no match, while fromValue throws.
        assertNull(AccountStatus.fromString("PAST_DUE"))
        assertFailsWith<IllegalArgumentException> { AccountStatus.fromValue("gone") }
    }
}
