package com.dortano.core.data.scale

import com.dortano.core.model.ScaleConnection
import com.dortano.core.network.scale.ScaleClient
import com.dortano.core.network.scale.ScaleEvent
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Reads the weight from the scale set up in the scale settings. */
@Inject
class ScaleEventSource {
    private val client = ScaleClient()

    fun observe(connection: ScaleConnection?): Flow<ScaleEvent> =
        if (connection == null) flowOf(ScaleEvent.ScaleError("No scale is set up")) else client.read(connection)
}
