/*
 * Declares the app's screen destinations as serializable NavKey subtypes, so the Navigation 3 back
 * stack can hold, compare and serialize them. Screens that need arguments are data classes whose
 * constructor properties are the arguments. Screens with no arguments are data objects, one
 * instance each. The isFullscreen flag defaults to false, and only Signature and Camera override
 * it to true, so code reading the flag can tell those two apart.
 */
package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.IpCameraId
import com.dortano.core.model.ItemId
import com.dortano.core.model.LocationId
import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import kotlinx.serialization.Serializable

/**
 * Type-safe navigation routes using Navigation 3 NavKey pattern.
 */
@Serializable
sealed class Route : NavKey {
    /**
     * This is a computed getter with no backing field, so it is left out of the serialized form
     * and of data-class equality. Overriding it never changes which routes count as equal.
     */
    open val isFullscreen: Boolean
        get() = false

    // Parameterized routes - data classes for arguments
    @Serializable data class Category(val id: CategoryId?) : Route()

    /**
     * Commodity accepts a null id, while CommodityInventory below requires one.
     */
    @Serializable
    data class Commodity(
        val id: CommodityId?,
    ) : Route()

    @Serializable
    data class CommodityInventory(
        val id: CommodityId,
    ) : Route()

    @Serializable
    data class Ticket(val ticketId: TicketId) : Route()

    @Serializable
    data class Shipment(val bolId: ShipmentId) : Route()

    /** Payment for a ticket. */
    @Serializable
    data class Payment(
        val ticketId: TicketId,
        /** user already acknowledged the expired-license warning */
        val expiredLicenseAcknowledged: Boolean = false,
    ) : Route()

    @Serializable
    data class ItemEdit(val itemId: ItemId) : Route()

    /**
     * Per-commodity reconciliation screen.
     */
    @Serializable
    data class Reconcile(val commodityId: CommodityId) : Route()

    /**
     * Prices.
     */
    @Serializable
    data object Prices : Route()

    @Serializable
    data object TicketList : Route()

    /**
     * selectedId defaults to null, so CustomerSelect() and CustomerSelect(null) are equal keys.
     */
    @Serializable
    data class CustomerSelect(val selectedId: Long? = null) : Route()

    @Serializable
    data class CustomerView(val customerId: CustomerId) : Route()

    @Serializable
    data object TicketSearch : Route()

    /**
     * Data-class equality is positional, so CustomerMerge(a, b) and CustomerMerge(b, a) are
     * different routes even though they name the same pair.
     */
    @Serializable
    data class CustomerMerge(val customerId1: CustomerId, val customerId2: CustomerId) : Route()

    /**
     * Shows a single picture.
     */
    @Serializable
    data class Picture(val picture: com.dortano.core.model.Picture) : Route()

    @Serializable
    data class BuyerEdit(val id: BuyerId?) : Route()

    /**
     * returnResult has no default, so every caller must state it. Two CustomerEdit routes that
     * differ only in returnResult or role are distinct keys.
     */
    @Serializable
    data class CustomerEdit(
        val customerId: CustomerId?,
        val returnResult: Boolean,
        val role: CustomerRole? = null
    ) : Route()

    @Serializable
    data class ItemMove(val itemId: ItemId) : Route()

    @Serializable
    data class Location(val id: LocationId) : Route()

    @Serializable
    data class Signature(
        val ticketId: TicketId,
        val skipSignature: Boolean = false,
    ) : Route() {
        /**
         * Fullscreen holds whether or not skipSignature is set, because the getter ignores the
         * constructor arguments.
         */
        override val isFullscreen: Boolean
            get() = true
    }

    /**
     * List equality compares contents in order, so the same customers given in a different order
     * make a different route. The type also allows an empty list.
     */
    @Serializable data class VehicleSelect(val customerIds: List<CustomerId>) : Route()

    /**
     * Either id may be null independently of the other, giving four combinations.
     */
    @Serializable
    data class VehicleEdit(val vehicleId: VehicleId?, val customerId: CustomerId?) : Route()

    /** Carrier picker route. */
    @Serializable
    data object CarrierSelect : Route()

    /** Carrier edit route with an optional carrier id. */
    @Serializable
    data class CarrierEdit(
        val id: CarrierId?,
    ) : Route()

    @Serializable data class CarrierView(val id: CarrierId) : Route()

    @Serializable
    data object BuyerSelect : Route()

    @Serializable
    data class BuyerView(val id: BuyerId) : Route()

    /** Package selection. */
    @Serializable
    data object PackageSelect : Route()

    /** Package editor. */
    @Serializable
    data class PackageEdit(val packageId: PackageId) : Route()

    /**
     * The camera surface, shown fullscreen.
     *
     * [cameraPurpose] tells the camera screen what the capture is for;
     * [returnKey] is passed along for the capturing screen.
     */
    @Serializable
    data class Camera(
        val cameraPurpose: CameraPurpose,
        val returnKey: String?,
        // Whether the viewfinder reads the license barcode.
        val readsLicenseBarcode: Boolean = false,
    ) : Route() {
        /**
         * The Boolean type is inferred from true, which matches the declared type of the
         * overridden property.
         */
        override val isFullscreen get() = true
    }

    @Serializable
    data class IPCameraEdit(val id: IpCameraId) : Route()

    @Serializable
    data class UserSettings(val userId: UserId?) : Route()

    @Serializable
    data object TillStations : Route()

    @Serializable
    data object TillSessions : Route()

    // No-parameter routes - data objects
    @Serializable
    data object Inventory : Route()
    /**
     * A data object is a singleton with equality by type and a readable toString, so pushing it
     * twice yields equal keys.
     */
    @Serializable data object CashDrawer : Route()
    @Serializable data object DailyCashSummary : Route()
    /**
     * Reports.
     */
    @Serializable
    data object Reports : Route()
    @Serializable
    data object LocationList : Route()
    @Serializable data object CategoryList : Route()
    @Serializable
    data object CommodityList : Route()
    /**
     * Price variables.
     */
    @Serializable
    data object PriceVariables : Route()
    @Serializable data object CustomerSearch : Route()

    // Admin Settings screens
    @Serializable
    data object Settings : Route()
    /**
     * Like the other argument-free settings routes, this carries no state, so any screen data must
     * come from outside the key.
     */
    @Serializable data object AccountSettings : Route()
    @Serializable
    data object DeviceSettings : Route()
    /**
     * Printer config.
     */
    @Serializable
    data object PrinterSettings : Route()
    @Serializable
    data object ScaleSettings : Route()
    /**
     * Quick words config.
     */
    @Serializable
    data object QuickWordSettings : Route()

    // Admin screens
    @Serializable data object Admin : Route()
    @Serializable
    data object FailedChanges : Route()
    /** Pending changes list. */
    @Serializable
    data object PendingChanges : Route()
    @Serializable
    data object UserList : Route()
    @Serializable
    data object CameraSettings : Route()
    @Serializable
    data object Status : Route()
    /**
     * Unlike IPCameraEdit, this list route takes no id, so only one instance of it exists.
     */
    @Serializable
    data object IPCameraList : Route()
}
