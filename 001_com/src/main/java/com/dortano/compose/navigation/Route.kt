package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Type-safe navigation routes using Navigation 3 NavKey pattern.
 */
@Serializable
sealed class Route : NavKey {
    /**
     * Defaults to false for every route; only the subclasses that override it report true, so a
     * new route is not fullscreen unless it opts in.
     */
    open val isFullscreen: Boolean
        get() = false

    // Parameterized routes - data classes for arguments
    @Serializable
    data class Category(val categoryId: Long? = null) : Route()

    @Serializable
    data class Commodity(val categoryId: Long, val commodityId: Long? = null, val isEdit: Boolean = false) : Route()

    @Serializable
    data class CommodityInventory(val commodityId: Long) : Route()

    @Serializable
    data class Ticket(val ticketId: Long) : Route() {
        /**
         * This property is declared in the class body, not the constructor, so the data class's
         * equals, hashCode and toString ignore it. Two Ticket routes with the same ticketId are
         * therefore equal.
         */
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class Shipment(val tillId: Long, val shipmentId: Long? = null) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class Payment(val shipmentId: Long, val showDailyCashSummary: Boolean = false) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class ItemEdit(val shipmentId: Long, val itemId: Long) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class Reconcile(val ticketId: Long) : Route() {
        override val isFullscreen: Boolean = true
    }

    /**
     * A data object is a single instance, so every Prices reference is the same key and compares
     * equal by type alone.
     */
    @Serializable data object Prices : Route()

    @Serializable data object TicketList : Route()

    @Serializable
    data class CustomerSelect(val selectedId: Long? = null) : Route()

    @Serializable
    data class CustomerView(val customerId: Long) : Route()

    @Serializable data object TicketSearch : Route()

    @Serializable
    data class CustomerMerge(val survivingId: Long? = null) : Route()

    @Serializable
    data class Picture(val source: String, val id: Long, val side: Int = 0) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class BuyerEdit(val buyerId: Long) : Route()

    @Serializable
    data class CustomerEdit(val customerId: Long) : Route()

    @Serializable
    data class ItemMove(val sourceShipmentId: Long, val itemId: Long, val returnTo: String) : Route()

    @Serializable
    data class Location(
        val tillId: Long,
        val itemId: Long? = null,
        val shipmentId: Long? = null,
        val returnTo: String? = null,
    ) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class Signature(
        val shipmentId: Long,
        val showDailyCashSummary: Boolean = false,
    ) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class VehicleSelect(val selectedVehicleId: Long? = null) : Route()

    @Serializable
    data class VehicleEdit(val vehicleId: Long? = null) : Route()

    @Serializable data object CarrierSelect : Route()

    @Serializable
    data class CarrierEdit(val carrierId: Long? = null) : Route()

    @Serializable
    data class CarrierView(val carrierId: Long) : Route()

    @Serializable data object BuyerSelect : Route()

    @Serializable
    data class BuyerView(val buyerId: Long) : Route()

    @Serializable data object PackageSelect : Route()

    @Serializable
    data class PackageEdit(val vehicleId: Long, val packageId: Long? = null) : Route()

    /**
     * All three parameters have defaults, so Camera() can be built with no arguments. Changing a
     * default changes every caller that leaves it out.
     */
    @Serializable
    data class Camera(
        val productWidthMm: Double = 38.0,
        val productHeightMm: Double = 21.0,
        val samplingIntervalMs: Long = 100,
    ) : Route() {
        override val isFullscreen: Boolean = true
    }

    @Serializable
    data class IPCameraEdit(val cameraId: Long? = null) : Route()

    @Serializable
    data class UserSettings(val userId: Long) : Route()

    @Serializable data object TillStations : Route()

    @Serializable data object TillSessions : Route()

    // No-parameter routes - data objects
    @Serializable data object Inventory : Route()
    @Serializable data object CashDrawer : Route()
    @Serializable data object DailyCashSummary : Route()
    @Serializable data object Reports : Route()
    @Serializable data object LocationList : Route()
    @Serializable data object CategoryList : Route()
    @Serializable data object CommodityList : Route()
    @Serializable data object PriceVariables : Route()
    @Serializable data object CustomerSearch : Route()

    // Admin Settings screens
    @Serializable data object Settings : Route()
    @Serializable data object AccountSettings : Route()
    @Serializable data object DeviceSettings : Route()
    @Serializable data object PrinterSettings : Route()
    @Serializable data object ScaleSettings : Route()
    @Serializable data object QuickWordSettings : Route()

    // Admin screens
    @Serializable data object Admin : Route()
    @Serializable data object FailedChanges : Route()
    @Serializable data object PendingChanges : Route()
    @Serializable data object UserList : Route()
    @Serializable data object CameraSettings : Route()
    @Serializable data object Status : Route()
    @Serializable data object IPCameraList : Route()
}
