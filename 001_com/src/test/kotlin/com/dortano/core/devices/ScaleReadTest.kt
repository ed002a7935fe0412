package com.dortano.core.devices

import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.core.data.scale.ScaleEventSource
import com.dortano.core.model.ScaleConnection
import com.dortano.core.model.ScaleProtocol
import com.dortano.core.network.scale.ScaleEvent
import com.dortano.core.network.scale.ScaleFrame
import com.dortano.core.network.scale.ScaleFrameException
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import stubs.devices.ScaleServer

/** Scale frames and whole reads against the scale stand-in on a free loopback port. */
class ScaleReadTest {
    @Test
    fun `frames give the number before the unit and reject negative and garbled readings`() {
        // The weight is the number before the unit, with the leading STX, the digit before the
        // space and the leading zeros ignored.
        assertEquals(BigDecimal("123"), ScaleFrame.parse("\u00021 00123 LB\r").weight)
        // ST marks a steady frame and US a moving one.
        assertEquals(false, ScaleFrame.parse("ST,GS,+  0012.5lb").moving)
        assertTrue(ScaleFrame.parse("US,GS,+  12lb").moving)
        assertEquals("Scale reads a negative weight", assertFailsWith<ScaleFrameException> { ScaleFrame.parse("ST,GS,-   40lb") }.message)
        // An OL reading and unparseable text are both rejected.
        assertFailsWith<ScaleFrameException> { ScaleFrame.parse("OL") }
        assertFailsWith<ScaleFrameException> { ScaleFrame.parse("#?x1") }
    }

    @Test
    fun `an ENQ read polls until the weight holds within the tolerance and hands it to the field`() = runBlocking {
        var poll = 0
        // Replies alternate between 1250 and 1250.5, which differ by 0.5 and stay inside the 1.0
        // motion tolerance, so the weight counts as steady.
        ScaleServer(0) { if (poll++ % 2 == 0) "1250" else "1250.5" }.use { scale ->
            val connection = ScaleConnection("127.0.0.1", scale.port, ScaleProtocol.ENQ, motionTolerance = 1.0)
            val weights = mutableListOf<String>()
            val events = mutableListOf<ScaleEvent>()
            // onWeight receives the field name and the weight; only the weight is kept.
            val controller = ScaleReadController<String>(
                scope = CoroutineScope(Dispatchers.Default),
                readScale = { ScaleEventSource().observe(connection).onEach { events += it } },
                isScaleConfigured = { true },
                activeField = { "gross" },
                onWeight = { _, weight -> weights += weight },
            )
            val started = System.currentTimeMillis()
            controller.start(ScaleReadSource.GrossSection, "gross")
            // The controller's state goes back to null when the read ends; there is no timeout
            // here.
            while (controller.state != null) delay(50)
            assertTrue(weights.single() in setOf("1250", "1250.5"))
            // The weight has to hold for 3 s before it is handed over.
            assertTrue(System.currentTimeMillis() - started >= 3_000, "steady for 3 s first")
            assertEquals(listOf(ScaleEvent.Connecting, ScaleEvent.Reading), events.take(2))
            // Between the opening events and the final one, only ScaleConnected events appear
            // while the weight settles.
            assertTrue(events.drop(2).dropLast(1).all { it is ScaleEvent.ScaleConnected })
        }
    }

    @Test
    fun `a streamed weight counts once the motion flag is gone, and a negative one fails the read`() = runBlocking {
        var weight = "870"
        ScaleServer(0) { weight }.use { scale ->
            val source = ScaleEventSource()
            // toList only returns once the read's flow completes, which happens after a final
            // weight or error.
            val streamed = source.observe(ScaleConnection("127.0.0.1", scale.port, ScaleProtocol.CONTINUOUS, 0.0)).toList()
            assertTrue(streamed.any { it == ScaleEvent.ScaleConnected("870") }, "moving while the stand-in's weight is new")
            assertEquals(ScaleEvent.Weight("870"), streamed.last())

            weight = "-15"
            val negative = source.observe(ScaleConnection("127.0.0.1", scale.port, ScaleProtocol.ENQ, 0.0)).toList()
            assertEquals("Scale reads a negative weight", (negative.last() as ScaleEvent.ScaleError).message())
        }
        // With no connection, the read emits one error and never touches the network.
        assertEquals("No scale is set up", (ScaleEventSource().observe(null).toList().single() as ScaleEvent.ScaleError).message())
    }
}
