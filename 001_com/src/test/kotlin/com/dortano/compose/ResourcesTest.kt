package com.dortano.compose

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.save
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals

class ResourcesTest {
    @Test
    fun stringsAreReadThroughTheGeneratedRes() = runBlocking {
        assertEquals("Save", getString(Res.string.save))
        assertEquals("Cancel", getString(Res.string.cancel))
    }
}
