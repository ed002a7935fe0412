package com.dortano.core.devices

import com.dortano.compose.print.PrintQueue
import com.dortano.compose.screens.prices.PrintReceiptJob
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.CategoryId
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommodityId
import com.dortano.core.model.DocumentType
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.UserId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItem
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceTier
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.EscPos
import com.dortano.core.print.PrintElement
import com.dortano.core.print.PrintJob2
import com.dortano.core.print.PrintJobs
import com.dortano.core.print.PrintService
import com.dortano.core.print.PrintSettings
import com.dortano.core.print.ReceiptOptions
import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterConfig
import com.dortano.core.print.model.PrinterDriver
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import java.io.File
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Locale
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.devices.RawSink

/** Print jobs through the print queue to the printer stand-in, and the printer ids the settings store. */
class PrintingTest {
    private val now = Clock.System.now()
    /**
     * One account shared by the tests: pounds as the unit and USD as the currency.
     */
    private val account = Account(
        AccountId(), "Example Scrap Yard", Address("1 Mill Road", null, "Springfield", "IL", "62701", "US"), null, null,
        now, UnitOfMeasure.POUND, UserId(), null, null, Currency.forCode(CurrencyCode.parse("USD")), null, null, null, false, true,
    )

    @Test
    fun `a receipt, the drawer kick and a package label reach the printers chosen for them`() = runBlocking {
        // Port 0 gives the sink a free port; received jobs are written to the temporary folder.
        val sink = RawSink(0, createTempDirectory("printer").toFile())
        val packageId = PackageId()
        LocalDatabaseFixture().use { fixture ->
            val preferences = PreferenceManager(File(fixture.folder, "settings.preferences_pb"), fixture.database)
            // The receipt and label printers share the sink's address but use different drivers,
            // so one sink receives both ESC/POS and ZPL.
            preferences.setString("printer", PrintJob("127.0.0.1:${sink.port}", "127.0.0.1", PrinterDriver.StarMicronics).id)
            preferences.setString("label_printer", PrintJob("127.0.0.1:${sink.port}", "127.0.0.1", PrinterDriver.Zebra).id)
            // The queue runs its work in this scope, which is cancelled once the jobs are in.
            val scope = fixture.scope()
            val queue = PrintQueue(PrintService(), DocumentPrinter(preferences), SnackbarMessageQueue(), Dispatchers.IO, scope)
            val category = CategoryId()
            val copper = Commodity(CommodityId(), account.id, null, category, "Bare bright copper", UnitOfMeasure.POUND, false, null, null, true, false, true, now, null)
            // The tier formula BASE * 2 with BASE = 1.75 gives the 3.50/lb checked on the receipt.
            val prices = PriceListItem(PriceListItemId(), PriceListId(), copper, now, PricingUnit.POUND, listOf(PriceTier(null, null, "BASE * 2")))
            // Gross 1200 lb and tare 50 lb in thousandths of a pound, so the label shows a net of
            // 1150 lb.
            val pkg = ShipmentPackage(packageId, account.id, copper.id, copper.name, category, now, UserId(), Weight(1_200_000), Weight(50_000), null, null, null, null, UnitOfMeasure.POUND, PackageStatus.DRAFT, now)

            // The printer selection is held open only while the three jobs are queued and
            // delivered.
            queue.selectPrinter(PrintSettings()).use {
                queue.enqueue(PrintReceiptJob(account, listOf(prices), mapOf("BASE" to PriceVariableValue(BigDecimal("1.75"))), mapOf(category to "Copper"), DocumentType.RECEIPT))
                queue.enqueue(PrintJobs.openDrawer())
                queue.enqueue(PrintJob2(pkg = pkg, account = account))
                // Waits up to 10 s, checking every 50 ms, for all three jobs to reach the sink.
                withTimeout(10_000) { while (sink.jobs().size < 3) delay(50) }
            }
            scope.cancel()
        }
        sink.close()
        // The two printers take their jobs at the same time, so the sink's order is not fixed.
        val jobs = sink.jobs().map { String(it.readBytes(), Charsets.ISO_8859_1) }
        // The receipt is the non-ZPL job mentioning the commodity name; the drawer kick is the
        // other non-ZPL job.
        val receiptText = jobs.single { it.contains("copper") && !it.startsWith("^XA") }
        val drawer = jobs.single { it != receiptText && !it.startsWith("^XA") }
        val label = jobs.single { it.startsWith("^XA") }.toByteArray(Charsets.ISO_8859_1)
        // ESC @ is the ESC/POS printer reset that opens the receipt.
        assertTrue(receiptText.startsWith("\u001b@"))
        assertContains(receiptText, "Bare bright copper")
        assertContains(receiptText, "3.50/lb")
        // GS V is the ESC/POS paper cut command.
        assertTrue(receiptText.endsWith("\u001dVB\u0000"), "cut at the end")
        // ESC p is the ESC/POS cash drawer pulse command.
        assertContains(drawer, "\u001bp\u0000")
        val zpl = String(label, Charsets.UTF_8)
        assertTrue(zpl.startsWith("^XA") && zpl.trimEnd().endsWith("^XZ"))
        assertContains(zpl, "^FDMA,package:$packageId")
        // The optional non-digit accepts a thousands separator, as in 1,150 lb.
        assertTrue(Regex("""\^FD1\D?150 lb""").containsMatchIn(zpl))
    }

    @Test
    fun `a time formatted for the screen prints on a receipt with a plain space before AM or PM`() {
        val locale = Locale.getDefault()
        // The default locale is switched to US for the format and restored in finally, so later
        // tests see the original.
        Locale.setDefault(Locale.US)
        try {
            val time = DateFormatter.format(Instant.parse("2026-12-17T00:55:29Z"))
            val printed = String(EscPos.encode(listOf(PrintElement.Row("Date", time)), ReceiptOptions()), Charset.forName("IBM437"))
            // The row text holds no '?', so any '?' in the decoded output marks a character EscPos
            // could not carry in IBM437.
            assertFalse('?' in printed, printed)
            // A digit, one ordinary space, then AM or PM.
            assertTrue(Regex("""\d [AP]M""").containsMatchIn(printed), printed)
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun `a stored printer id keeps its driver and address`() {
        val manual = PrintJob(id = "192.168.1.100:9100", address = "192.168.1.100:9100", driver = PrinterDriver.Zebra)
        // The id of a manually entered network printer parses back to its address and Zebra
        // driver.
        val stored = PrinterConfig.parse(manual.id)!!
        assertEquals(PrinterConfig("192.168.1.100:9100", PrinterDriver.Zebra), stored)
        assertEquals("192.168.1.100" to 9100, stored.host to stored.port)
        assertEquals(PrinterDriver.Zebra, PrintJob.fromName(manual.id)?.driver)
        assertEquals("192.168.1.100:9100", PrintJob.fromName(manual.id)?.address)
        // A driver-prefixed host without a port gets port 9100.
        assertEquals(9100, PrinterConfig.parse("StarMicronics:printer.local")?.port)
        // A plain name with no driver prefix is taken as a System printer.
        assertEquals(PrinterConfig("Office laser", PrinterDriver.System), PrinterConfig.parse("Office laser"))
        // A blank id gives no config.
        assertNull(PrinterConfig.parse(" "))
    }
}
