/*
 * Drives the customer and vehicle screens' view models against a local database fixture, and
 * checks their effects mostly through the repositories rather than any UI. Every test runs inside
 * withFixture, which builds a TicketFixture and limits the test to ten seconds. Afterwards it
 * cancels the scope of every view model that was added to viewModels. Helpers build the customer
 * edit view model and a filled-in form. Each test waits on a state flow for the outcome it expects
 * before it reads back what was stored.
 */
package com.dortano.compose.screens.customer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.screens.customeredit.CustomerEditViewModel
import com.dortano.compose.screens.customeredit.LoadCustomerState
import com.dortano.compose.screens.customerlist.CustomerListViewModel
import com.dortano.compose.screens.customermerge.CustomerMergeState
import com.dortano.compose.screens.customermerge.CustomerMergeViewModel
import com.dortano.compose.screens.customerview.CustomerViewModel
import com.dortano.compose.print.PrintQueue
import com.dortano.compose.screens.customersearch.CustomerSearchViewModel
import com.dortano.compose.screens.vehicleedit.VehicleEditViewModel
import com.dortano.compose.screens.vehicleedit.VehicleState
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.barcode.BarcodeDecoder
import com.dortano.core.barcode.BarcodeReader
import com.dortano.core.camera.Camera
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.BuyerRepository
import com.dortano.core.data.CarrierRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.data.VehicleRepository
import com.dortano.core.data.loaded
import com.dortano.core.domain.usecase.MergeCustomersUseCase
import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrintService
import com.dortano.core.print.ReportGenerator
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** Customers and vehicles through their screens' view models, as the app graph joins them. */
class CustomerScreensTest {
    /**
     * Each view model a test builds is added here so that withFixture can cancel its scope once
     * the test ends.
     */
    private val viewModels = mutableListOf<ViewModel>()

    /**
     * The cancelling sits in finally inside use, so it runs even when the test fails or times out,
     * and it runs before the database fixture is closed.
     */
    private fun withFixture(block: suspend TicketFixture.() -> Unit) = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            try {
                // The ten-second limit turns a state flow that never reaches the awaited value
                // into a failure instead of a test run that hangs.
                withTimeout(10_000) { TicketFixture(base).setUp().block() }
            } finally {
                viewModels.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() }
            }
        }
    }

    private fun TicketFixture.pictures(): PictureRepository {
        val folder = Path(base.folder.path)
        return PictureRepository(database, AppConfig(AppTarget.LOCAL, folder, folder, null, folder))
    }

    /**
     * Builds a customer edit view model for the given customer, or for a new one when id is null.
     * Its message sink drops every snackbar, and it uses the same folder-based AppConfig as
     * pictures(). The view model is registered for cancelling.
     */
    private fun TicketFixture.editCustomer(id: CustomerId?) = CustomerEditViewModel(
        object : MessageSink {
            override fun show(message: SnackbarMessage) {}
            override fun dismiss(message: SnackbarMessage) {}
        },
        customers, ProfileRepository(database), pictures(), BarcodeDecoder(), Camera(), SystemFileSystem, BarcodeReader(),
        preferences, AppConfig(AppTarget.LOCAL, Path(base.folder.path), Path(base.folder.path), null, Path(base.folder.path)),
        base.accountId, user, id,
    ).also { viewModels += it }

    /**
     * Fills only the names, the license number, one street line and the town, and leaves every
     * other field null. The first test reads the town Leeds back as address.town.
     */
    private fun form(familyName: String, givenNames: String, licenseNumber: String?) = LoadCustomerState(
        familyName, givenNames, licenseNumber, null, null, null, "1 High St", null, "Leeds", null, null, null, null, null,
        null, null, null,
    )

    @Test
    fun `a customer saved on the edit screen is found by the customer search`() = withFixture {
        // The price list exists before the edit view model is built, so the new-customer form can
        // load it.
        ProfileRepository(database).createPriceList(base.accountId.value, "Retail", true)
        val edit = editCustomer(null)
        // A new customer's form offers the account's price lists too.
        assertEquals(listOf("Retail"), withTimeout(5_000) { edit.uiState.first { it.priceLists.isNotEmpty() } }.priceLists.map { it.name })
        edit.saveCustomer(form("Okafor", "Ada", "D123"))
        // The new customer's id is taken from uiState once customerSaved is set, not from
        // saveCustomer itself.
        val saved = edit.uiState.first { it.customerSaved != null }.customerSaved

        val search = CustomerSearchViewModel(customers, BuyerRepository(database), CarrierRepository(database), base.accountId, null)
            .also { viewModels += it }
        // The lower-case fragment okaf must find Okafor, so the search matches part of a name
        // regardless of case.
        search.searchQuery.value = "okaf"
        assertEquals(listOf(saved), search.searchResults.loaded().map { it.id })
        // The !! makes the test fail if no id was saved or the customer cannot be read back.
        assertEquals("Leeds", customers.getCustomer(saved!!)!!.address.town)
    }

    @Test
    fun `the edit screen offers a customer with the same name, never the one being edited`() = withFixture {
        val stored = customer("Okafor", "Ada")
        val fresh = editCustomer(null)
        // The typed names differ from the stored ones only in case, and the match must still be
        // found.
        fresh.findMatchingCustomer(form("okafor", "ada", null))
        assertEquals(stored, fresh.uiState.first { it.matchedCustomer != null }.matchedCustomer?.id)

        // A second customer with the same names is added. Editing the first customer must offer
        // this twin, not the customer under edit.
        val twin = customer("Okafor", "Ada")
        val editing = editCustomer(stored)
        editing.findMatchingCustomer(form("Okafor", "Ada", null))
        assertEquals(twin, editing.uiState.first { it.matchedCustomer != null }.matchedCustomer?.id)
    }

    @Test
    fun `confirming the customer view's delete deletes the customer and leaves the screen`() = withFixture {
        val gone = customer("Okafor", "Ada")
        // The report generator and print queue are built only because CustomerViewModel needs
        // them.
        val reports = ReportGenerator(AccountRepository(database, createSupabaseClient("http://127.0.0.1:9", "anon") {}), customers, tickets)
        val queue = PrintQueue(PrintService(), DocumentPrinter(preferences), SnackbarMessageQueue(), Dispatchers.IO, base.scope())
        val view = CustomerViewModel(customers, tickets, reports, DocumentPrinter(preferences), SnackbarMessageQueue(), queue, base.accountId, user, gone)
            .also { viewModels += it }

        view.deleteCustomer()

        // navigateBack turning true is the view model's signal to leave the screen. Once it has
        // turned true, the lookup must find no customer.
        view.state.first { it.navigateBack }
        assertNull(customers.getCustomer(gone))
    }

    @Test
    fun `merging keeps the chosen customer and moves the other's tickets and vehicles to it`() = withFixture {
        val first = customer("Smith", "Jo")
        val second = customer("Smith", "J")
        val ticket = ticket()
        // The ticket is tied to first, and the check below reads it back through the ticket's
        // driver.
        tickets.setCustomer(user, ticket, first)
        val vehicles = VehicleRepository(database)
        val truck = VehicleId()
        vehicles.saveVehicle(VehicleSave(truck, base.accountId, first, "ABC1", null, null, null, null, null, null, null), user)

        val merge = CustomerMergeViewModel(customers, MergeCustomersUseCase(database, customers), user, first, second)
            .also { viewModels += it }
        // Merging waits until the view model shows both customers, so the merge starts from a
        // loaded state.
        merge.state.first { it is CustomerMergeState.ShowingCustomers }
        // Passing second chooses it as the customer that is kept, so first is the one removed.
        merge.mergeCustomers(second)

        assertEquals(CustomerMergeState.Done(second), merge.state.first { it is CustomerMergeState.Done })
        assertEquals(second, tickets.getTicket(ticket)!!.driver?.id)
        assertEquals(second, vehicles.getVehicle(truck)!!.customerId)
        assertNull(customers.getCustomer(first))
    }

    @Test
    fun `a vehicle saved for a customer is offered for picking, blank fields and a bad year stored as none`() = withFixture {
        val owner = customer("Lee", "Robin")
        val vehicles = VehicleRepository(database)
        val edit = VehicleEditViewModel(vehicles, pictures(), pictures(), base.accountId, user, null, owner.value)
            .also { viewModels += it }
        // The blank values and the year text 98a, which is not a number, must come back below as a
        // null model and a null year.
        edit.saveVehicle(VehicleState("XY12", "", "Ford", "", "98a", "", "", ""))
        val saved = edit.uiState.first { it.savedVehicleId != null }.savedVehicleId

        // Lists the vehicles of the given owners. Only one vehicle was saved, so single() also
        // checks that nothing else is listed.
        val picker = CustomerListViewModel(vehicles, listOf(owner)).also { viewModels += it }
        val vehicle = picker.items.first { it.isNotEmpty() }.single()
        assertEquals(saved, vehicle.id)
        assertEquals("XY12", vehicle.plateNumber)
        assertNull(vehicle.model)
        assertNull(vehicle.year)
    }
}
