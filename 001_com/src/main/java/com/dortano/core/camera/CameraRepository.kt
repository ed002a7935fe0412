package com.dortano.core.camera

import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.DisabledCameraId
import com.dortano.core.model.IpCameraId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.future.await
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The IP cameras set up on this device (kept in the device's settings), the camera chosen for each
 * purpose, discovery of ONVIF cameras on the local network, and snapshots over HTTP.
 */
@Inject
class CameraRepository(
    private val preferences: PreferenceManager,
) {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    fun settings(): Flow<List<IPCameraSettings>> = preferences.getString(CAMERAS).map(::decode)

    /** The cameras a purpose can be given, by id, with the choice of none first. */
    fun cameraSettings(): Flow<Map<CameraId?, String>> = settings().map { cameras ->
        mapOf<CameraId?, String>(DisabledCameraId to "None") + cameras.associate { it.id to it.name }
    }

    suspend fun loadSettings(cameraId: IpCameraId): IPCameraSettings? = settings().first().firstOrNull { it.id == cameraId }

    suspend fun findByName(name: String): IPCameraSettings? = settings().first().firstOrNull { it.name == name }

    suspend fun add(settings: IPCameraSettings) = saveSettings(settings)

    /** Saves [settings], replacing the camera's earlier settings. */
    suspend fun saveSettings(settings: IPCameraSettings) {
        val cameras = settings().first().filterNot { it.id == settings.id } + settings
        preferences.setString(CAMERAS, json.encodeToString(serializer, cameras))
    }

    suspend fun forget(cameraId: IpCameraId) {
        val cameras = settings().first().filterNot { it.id == cameraId }
        preferences.setString(CAMERAS, json.encodeToString(serializer, cameras))
    }

    /** The camera chosen for [purpose] in the camera settings; none when nothing (readable) is stored. */
    suspend fun resolve(purpose: CameraPurpose): CameraId =
        preferences.string(purpose.key)?.let { runCatching { json.decodeFromString(CameraId.serializer(), it) }.getOrNull() }
            ?: DisabledCameraId

    suspend fun resolveRemote(cameraId: IpCameraId): CameraResult? = connect(cameraId)

    /**
     * Checks that the camera answers: a snapshot camera must return a picture. Tries three times,
     * a second apart, unless [retryIfFailed] is false.
     */
    suspend fun connect(cameraId: IpCameraId, retryIfFailed: Boolean = true): CameraResult {
        val settings = loadSettings(cameraId) ?: return CameraError("No settings for camera $cameraId")
        val stream = settings.streamUrl?.takeIf { it.isNotBlank() }
        val snapshot = settings.snapshotUrl?.takeIf { it.isNotBlank() }
        if (stream == null && snapshot == null) return CameraError("${settings.name} has no stream or snapshot URL")
        val connected = CameraConnected(stream?.let { withCredentials(it, settings) }, snapshot, settings.username, settings.password)
        if (snapshot == null) return connected
        var attempt = 0
        while (true) {
            when (val result = snapshot(connected)) {
                is SnapshotResult.Snapshot -> return connected
                is SnapshotResult.Failed -> if (!retryIfFailed || ++attempt >= 3) return CameraError(result.message)
            }
            delay(1_000)
        }
    }

    /** One picture from the camera's snapshot URL (HTTP GET with basic authentication). */
    suspend fun snapshot(connection: CameraConnection): SnapshotResult {
        val camera = connection as? CameraConnected ?: return SnapshotResult.Failed("Camera not connected")
        val url = camera.snapshotUrl ?: return SnapshotResult.Failed("The camera has no snapshot URL")
        return try {
            val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(10)).GET()
            if (camera.username != null) {
                val token = java.util.Base64.getEncoder().encodeToString("${camera.username}:${camera.password.orEmpty()}".toByteArray())
                request.header("Authorization", "Basic $token")
            }
            val response = http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).await()
            if (response.statusCode() == 200 && response.body().isNotEmpty()) {
                SnapshotResult.Snapshot(response.body())
            } else {
                SnapshotResult.Failed("Snapshot failed: HTTP ${response.statusCode()}")
            }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SnapshotResult.Failed("Snapshot failed: ${e.message ?: e::class.simpleName}")
        }
    }

    /**
     * ONVIF cameras on the local network, found by WS-Discovery: a probe sent to the multicast group
     * every ten seconds, each answer adding a camera to the list.
     */
    fun discover(): Flow<List<DiscoveredCamera>> = flow {
        val found = LinkedHashMap<String, DiscoveredCamera>()
        emit(emptyList())
        MulticastSocket().use { socket ->
            socket.soTimeout = 1_000
            val group = InetAddress.getByName(DISCOVERY_GROUP)
            while (true) {
                val probe = PROBE.replace("{id}", Uuid.random().toString()).toByteArray()
                socket.send(DatagramPacket(probe, probe.size, group, DISCOVERY_PORT))
                val until = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < until) {
                    currentCoroutineContext().ensureActive()
                    val buffer = ByteArray(65_536)
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    val camera = probeMatch(String(packet.data, 0, packet.length)) ?: continue
                    if (found.put(camera.id, camera) != camera) emit(found.values.toList())
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    private fun decode(text: String?): List<IPCameraSettings> =
        text?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private fun withCredentials(url: String, settings: IPCameraSettings): String {
        val user = settings.username ?: return url
        val uri = URI(url)
        if (uri.userInfo != null || uri.scheme == null) return url
        val info = listOfNotNull(user, settings.password).joinToString(":") { URLEncoder.encode(it, Charsets.UTF_8) }
        return url.replaceFirst("${uri.scheme}://", "${uri.scheme}://$info@")
    }

    private companion object {
        const val CAMERAS = "ip_cameras"
        const val DISCOVERY_GROUP = "239.255.255.250"
        const val DISCOVERY_PORT = 3702
        val json = Json { ignoreUnknownKeys = true }
        val serializer = ListSerializer(IPCameraSettings.serializer())

        val PROBE = """<?xml version="1.0" encoding="UTF-8"?>
<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
<e:Header><w:MessageID>uuid:{id}</w:MessageID><w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To><w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>
<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body>
</e:Envelope>"""

        /** Reads a ProbeMatch: the endpoint address is the camera's id, the "name" scope its name. */
        fun probeMatch(xml: String): DiscoveredCamera? {
            if (!xml.contains("ProbeMatch")) return null
            fun element(name: String) = Regex("""<(?:\w+:)?$name[^>]*>([^<]*)</(?:\w+:)?$name>""").find(xml)?.groupValues?.get(1)?.trim()
            val id = element("Address") ?: return null
            val name = element("Scopes")?.split(Regex("\\s+"))
                ?.firstOrNull { it.startsWith("onvif://www.onvif.org/name/") }
                ?.substringAfterLast('/')?.let { java.net.URLDecoder.decode(it, Charsets.UTF_8) }
            return DiscoveredCamera(id, name, element("XAddrs")?.split(Regex("\\s+")).orEmpty())
        }
    }
}
