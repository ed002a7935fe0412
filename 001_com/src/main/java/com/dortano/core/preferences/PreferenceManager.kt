package com.dortano.core.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dortano.core.common.AppConfig
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.LocationDao
import com.dortano.core.data.local.dataFile
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.ScaleConnection
import com.dortano.core.model.ScaleProtocol
import dev.zacsweers.metro.Inject
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The device's settings (DataStore preferences in the app's data folder): display and printing
 * choices, the scale and cameras, the selected location and this device's id. Every read is a
 * flow that emits again when the setting changes.
 */
class PreferenceManager(
    private val store: DataStore<Preferences>,
    private val locations: LocationDao,
) : PreferenceStore, com.dortano.core.settings.PreferenceManager {

    constructor(file: File, database: AccountDatabase) :
        this(PreferenceDataStoreFactory.create { file }, database.locations())

    /** The store in the app's data folder. */
    @Inject
    constructor(config: AppConfig, database: AccountDatabase) : this(File(config.dataFile("settings.preferences_pb")), database)

    fun getString(key: String): Flow<String?> = store.data.map { it[stringPreferencesKey(key)] }.distinctUntilChanged()

    fun stringFlow(key: String): Flow<String?> = getString(key)

    fun observe(key: String): Flow<String?> = getString(key)

    override fun observeString(key: String): Flow<String?> = getString(key)

    suspend fun string(key: String): String? = getString(key).first()

    override suspend fun getValue(key: String): String? = string(key)

    override suspend fun setString(key: String, value: String) {
        store.edit { it[stringPreferencesKey(key)] = value }
    }

    suspend fun putString(key: String, value: String) = setString(key, value)

    suspend fun save(key: String, value: String) = setString(key, value)

    fun getBoolean(key: String): Flow<Boolean?> = store.data.map { it[booleanPreferencesKey(key)] }.distinctUntilChanged()

    fun booleanFlow(key: String): Flow<Boolean?> = getBoolean(key)

    fun flow(key: String): Flow<Boolean?> = getBoolean(key)

    override fun observeBoolean(key: String): Flow<Boolean?> = getBoolean(key)

    override suspend fun setBoolean(key: String, value: Boolean) {
        store.edit { it[booleanPreferencesKey(key)] = value }
    }

    fun getInt(key: String): Flow<Int?> = store.data.map { it[intPreferencesKey(key)] }.distinctUntilChanged()

    suspend fun putInt(key: String, value: Int) {
        store.edit { it[intPreferencesKey(key)] = value }
    }

    suspend fun remove(key: String) {
        store.edit { preferences -> preferences.asMap().keys.filter { it.name == key }.forEach { preferences.remove(it) } }
    }

    /**
     * The selected location: the stored one while it is one of the account's locations, else the
     * first location (by name); null only while there is no location at all.
     */
    fun getSelectedLocation(): Flow<LocationId?> =
        combine(getString(SELECTED_LOCATION), locations.observeAny()) { stored, all ->
            all.firstOrNull { it.id == stored }?.id?.let { LocationId(Uuid.parse(it)) }
                ?: all.firstOrNull()?.let { LocationId(Uuid.parse(it.id)) }
        }.distinctUntilChanged()

    fun selectedLocation(): Flow<LocationId?> = getSelectedLocation()

    fun selectedLocationFlow(): Flow<LocationId?> = getSelectedLocation()

    val locationId: Flow<LocationId?> get() = getSelectedLocation()

    /** The selected location, once there is one. */
    fun locationFlow(): Flow<LocationId> = getSelectedLocation().filterNotNull()

    suspend fun setSelectedLocation(locationId: LocationId) = setString(SELECTED_LOCATION, locationId.toString())

    /** This device's id, made and stored on first use. */
    suspend fun deviceId(): DeviceId {
        string(DEVICE_ID)?.let { return DeviceId(Uuid.parse(it)) }
        var id: String? = null
        store.edit { preferences ->
            id = preferences[stringPreferencesKey(DEVICE_ID)] ?: Uuid.random().toString().also {
                preferences[stringPreferencesKey(DEVICE_ID)] = it
            }
        }
        return DeviceId(Uuid.parse(id!!))
    }

    suspend fun currentDeviceId(): DeviceId = deviceId()

    suspend fun loadDeviceId(): DeviceId = deviceId()

    /** The version name whose release notes were last shown. */
    fun observeVersionName(): Flow<String?> = getString(SEEN_VERSION)

    suspend fun saveSeenVersion(versionName: String) = setString(SEEN_VERSION, versionName)

    /**
     * The scale set up in the scale settings; null until a hostname and a port are stored. An unset
     * protocol is the first one offered there, an unset tolerance none.
     */
    suspend fun fetchScaleConnection(): ScaleConnection? {
        val hostname = string("scale_hostname")?.takeIf { it.isNotBlank() } ?: return null
        val port = getInt("scale_port").first() ?: return null
        val protocol = ScaleProtocol.entries.firstOrNull { it.name == string("scale_protocol") } ?: ScaleProtocol.entries.first()
        return ScaleConnection(hostname, port, protocol, string("scale_motion_tolerance")?.toDoubleOrNull() ?: 0.0)
    }

    /** Pictures are taken with the IP cameras of the camera settings, which this program always offers. */
    fun isRemoteCameraEnabled(): Boolean = true

    private companion object {
        const val SELECTED_LOCATION = "selected_location"
        const val DEVICE_ID = "device_id"
        const val SEEN_VERSION = "seen_version_name"
    }
}
