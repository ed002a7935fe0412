package com.dortano.core.common.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OrderKeyTest {
    private fun assertBetween(before: String?, after: String?) {
        val key = StringUtils.between(before, after)
        assertTrue(StringUtils.isValidKey(key), key)
        assertTrue((before == null || before < key) && (after == null || key < after), "$before < $key < $after")
    }

    @Test
    fun keysFitBetweenAnyTwoKeys() {
        // Appending again and again and inserting again and again at the same gap keep working.
        var last: String? = null
        repeat(100) { last = StringUtils.between(last, null).also { assertBetween(last, null) } }
        var high = "1"
        repeat(100) { high = StringUtils.between("0z", high).also { assertBetween("0z", high) } }
        listOf(null to "1", "1" to "2", "a" to "a1", "az" to "b", "zz" to null, "y" to "z01").forEach { (before, after) -> assertBetween(before, after) }
        assertEquals("i", StringUtils.between(null, null))
    }

    @Test
    fun invalidKeys() {
        listOf("", "a0", "A", "a-b").forEach { assertFalse(StringUtils.isValidKey(it), it) }
    }
}
