/*
 * Checks how price text becomes prices and problems, using the pricing helpers and the
 * PriceFormula parser. It also saves a tiered price through PricesViewModel over a local database
 * and reads it back. The tests without a database share one map of variables and compare
 * PriceState values. The last test stores its own BRASS variable and evaluates the saved formula
 * tier against it.
 */
package com.dortano.compose.screens.prices

import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.FormulaErrorKind
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PriceTierEvaluator
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSaveRequest
import com.dortano.core.model.price.PriceTier
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintSettings
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PriceFormulaTest {
    /**
     * Variable names match regardless of case in the tests below: comex_cu, BRASS and brass all
     * find these entries.
     */
    private val variables = mapOf(
        "COMEX_CU" to PriceVariableValue.from("4.1235")!!,
        "Brass" to PriceVariableValue.from("2")!!,
    )

    /**
     * Builds the expected value for formulas that name a variable, so isPlainNumber is false for
     * each of them.
     */
    private fun price(text: String) = PriceState.Valid(Price.of(text.toBigDecimal()), isPlainNumber = false)

    @Test
    fun formulasComeToPrices() {
        // 4.1235 × 0.85 = 3.504975, and less 0.10 that is 3.404975, which is kept to four places
        // as 3.405.
        assertEquals(price("3.405"), evaluate("comex_cu * 0.85 - 0.10", variables))
        // 3.504975 floored to a multiple of 0.05 is 3.50; in the next line, raised to a multiple
        // of 0.05 it is 3.55.
        assertEquals(price("3.5"), evaluate("FLOOR(COMEX_CU * 0.85, 0.05)", variables))
        assertEquals(price("3.55"), evaluate("ceiling(COMEX_CU * 0.85, 0.05)", variables))
        // 2 - 2.5 is negative, so MAX gives 0.
        assertEquals(price("0"), evaluate("MAX(BRASS - 2.5, 0)", variables))
        assertEquals(price("1.5"), evaluate("MIN(brass, 1.5, 3)", variables))
        // 2 / 3 is kept to four places, with the last digit rounded up to 0.6667.
        assertEquals(price("0.6667"), evaluate("Brass / 3", variables))
        assertEquals(price("-2"), evaluate("-(brass)", variables))
        // ROUND takes halves away from zero; ROUNDUP and ROUNDDOWN go away from and toward zero.
        assertEquals(price("1.13"), evaluate("ROUND(brass - 0.875, 2)", variables))
        assertEquals(price("-1.13"), evaluate("ROUND(0.875 - brass, 2)", variables))
        assertEquals(price("1.2"), evaluate("ROUNDUP(brass - 0.89, 1)", variables))
        assertEquals(price("1.1"), evaluate("ROUNDDOWN(brass - 0.81, 1)", variables))
        // A formula of numbers alone is a plain number.
        assertEquals(PriceState.Valid(Price(12_500), isPlainNumber = true), evaluate(" 1.25 ", emptyMap()))
        // Text made only of spaces is Blank, not an error.
        assertEquals(PriceState.Blank, evaluate("  ", variables))
    }

    @Test
    fun errorsBecomeProblems() {
        // Unknown names keep the case they were typed in and come back as ALU before zinc, not in
        // formula order. The known brass is not listed.
        assertEquals(PriceState.Invalid(PriceProblem.UnknownVariables(listOf("ALU", "zinc"))), evaluate("zinc + ALU + brass", variables))
        // brass - 2 is 0, so the division fails. FLOOR with a step of 0 counts as a division by
        // zero too.
        assertEquals(PriceState.Invalid(PriceProblem.DivisionByZero), evaluate("brass / (brass - 2)", variables))
        assertEquals(PriceState.Invalid(PriceProblem.DivisionByZero), evaluate("FLOOR(brass, 0)", variables))
        // Rounding to five places is refused as out of range, and so is a product of about 200
        // billion.
        assertEquals(PriceState.Invalid(PriceProblem.OutOfRange), evaluate("ROUND(brass, 5)", variables))
        assertEquals(PriceState.Invalid(PriceProblem.OutOfRange), evaluate("99999999999 * brass", variables))
        // None of these parses. Each text is also passed as the assertion message, so a failure
        // names the formula that caused it.
        listOf("brass *", "(brass", "brass)", "2 $ 3", "ROUND(brass)", "SQRT(4)", "1..2", "MAX()").forEach {
            assertIs<PriceState.Invalid>(evaluate(it, variables), it).also { state -> assertIs<PriceProblem.Syntax>(state.problem, it) }
        }
        // At the PriceFormula level, the bare number 99999999999 parses, but evaluating it gives
        // an OVERFLOW error.
        val overflow = (PriceFormula.parse("99999999999") as ParsedFormula.Valid).formula.evaluate(emptyMap())
        assertEquals(FormulaErrorKind.OVERFLOW, (overflow as EvaluationResult.Error).kind)
    }

    @Test
    fun fixedPricesRefuseVariablesAndNamesAreChecked() {
        // With evaluate false the text must be a plain number, so a formula gives NotANumber. With
        // true, 2 × 2 gives 4.
        assertEquals(PriceState.Invalid(PriceProblem.NotANumber), evaluateOrFallback("brass * 2", evaluate = false, variables))
        assertEquals(price("4"), evaluateOrFallback("brass * 2", evaluate = true, variables))
        // isInvalid gets no variables. A formula naming one is flagged, while a formula of numbers
        // only and empty text are not.
        assertTrue(isInvalid("brass * 2"))
        assertFalse(isInvalid("2 * 2"))
        assertFalse(isInvalid(""))
        assertTrue(PriceFormula.isValidIdentifier("COMEX_CU2"))
        // Refused names: empty text, a leading digit, a hyphen, a space, and function names in any
        // case.
        listOf("", "2CU", "CU-2", "cu 2", "Round", "max").forEach { assertFalse(PriceFormula.isValidIdentifier(it), it) }
    }

    @Test
    fun tiersMustRiseAndEachNeedsAPrice() {
        fun tiers(vararg tiers: Pair<String, String>) = tiers.map { (min, formula) -> EditingPriceTier(min, formula) }
        // At index 1 a blank minimum is MissingMinimum, while the first tier's blank minimum is
        // accepted.
        assertEquals(TierOrderProblem.MissingMinimum, tierOrderProblem(tiers("" to "2", "" to "3"), 1))
        // A minimum equal to the one before it is NotAbovePrevious, while 501 above 500 passes.
        assertEquals(TierOrderProblem.NotAbovePrevious, tierOrderProblem(tiers("" to "2", "500" to "3", "500" to "4"), 2))
        assertNull(tierOrderProblem(tiers("" to "2", "500" to "3", "501" to "4"), 2))
        // A stored tier whose text is a formula opens as a formula; a fixed price refuses one.
        assertTrue(allTiersValid(tiers("" to "2.5", "1,000" to "BRASS * 0.9"), variables))
        // Built with isFormula false, the tier is a fixed price, so its formula text fails.
        assertFalse(allTiersValid(listOf(EditingPriceTier("", "BRASS * 0.9", isFormula = false)), variables))
        // A minimum of 0 after the open first tier fails, and so do an unknown variable and a
        // falling minimum in the next two lines.
        assertFalse(allTiersValid(tiers("" to "2", "0" to "3"), variables))
        assertFalse(allTiersValid(tiers("" to "ZINC * 2"), variables))
        assertFalse(allTiersValid(tiers("" to "2", "400" to "3", "300" to "4"), variables))
    }

    @Test
    fun aSavedPriceComesBackWithItsTiersAndReplacesTheOlderOne() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val brass = fixture.commodity("Brass", "1")
            val database = base.database
            val supabase = createSupabaseClient("http://127.0.0.1:9", "anon") {}
            // This local variables shadows the class's map, and BRASS is saved in it with the
            // value 2.
            val variables = PriceVariableRepository(database, base.accountId)
            variables.save(PriceVariableSave("BRASS", PriceVariableValue.from("2")!!, "Yellow brass"))
            val printer = object : PrintQueueApi {
                override fun selectPrinter(settings: PrintSettings) = AutoCloseable {}
                override suspend fun enqueue(document: PrintDocument) = Unit
            }
            val viewModel = base.cleared(PricesViewModel(
                AdjustmentRepository(database), CommodityFilterSource(database), SnackbarMessageQueue(), printer,
                ProfileRepository(database), variables, AccountRepository(database, supabase), AccessChecker(database, supabase),
                base.accountId, fixture.user,
            ))
            // The price is saved to the first price list that the view model selects.
            val list = withTimeout(10_000) { viewModel.selectedPriceList.first { it != null } }!!
            // The two tiers meet at Weight(500_000): a fixed 2.5 below it, and BRASS * 0.9 from it
            // onward.
            val tiers = listOf(PriceTier(null, Weight(500_000), "2.5"), PriceTier(Weight(500_000), null, "BRASS * 0.9"))
            val saved = CompletableDeferred<Unit>()
            // savePrice signals completion through its callback, which completes saved, and the
            // test waits on that before reading.
            viewModel.savePrice(PriceListItemSaveRequest(PriceListItemId(), brass, list, tiers, Clock.System.now(), PricingUnit.HUNDREDWEIGHT)) {
                saved.complete(Unit)
            }
            withTimeout(10_000) { saved.await() }

            // Waits until the one listed item carries the HUNDREDWEIGHT unit, which shows that the
            // saved row replaced the older one.
            val item = withTimeout(10_000) { viewModel.filteredPriceItems.first { it.singleOrNull()?.unit == PricingUnit.HUNDREDWEIGHT } }.single()
            assertEquals(tiers, item.tiers)
            val values = withTimeout(10_000) { viewModel.variables.first { it != null } }!!
            // With BRASS at 2, the stored formula tier evaluates to 2 × 0.9 = 1.8.
            assertEquals(EvaluationResult.Value(Price.of("1.8".toBigDecimal())), PriceTierEvaluator.evaluate(item.tiers[1], values))
        }
    }
}
