package com.dortano.compose.screens.prices

import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.FormulaErrorKind
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PriceFormulaTest {
    private val variables = mapOf(
        "COMEX_CU" to PriceVariableValue.from("4.1235")!!,
        "Brass" to PriceVariableValue.from("2")!!,
    )

    private fun price(text: String) = PriceState.Valid(Price.of(text.toBigDecimal()), isPlainNumber = false)

    @Test
    fun formulasComeToPrices() {
        assertEquals(price("3.405"), evaluate("comex_cu * 0.85 - 0.10", variables))
        assertEquals(price("3.5"), evaluate("FLOOR(COMEX_CU * 0.85, 0.05)", variables))
        assertEquals(price("3.55"), evaluate("ceiling(COMEX_CU * 0.85, 0.05)", variables))
        assertEquals(price("0"), evaluate("MAX(BRASS - 2.5, 0)", variables))
        assertEquals(price("1.5"), evaluate("MIN(brass, 1.5, 3)", variables))
        assertEquals(price("0.6667"), evaluate("Brass / 3", variables))
        assertEquals(price("-2"), evaluate("-(brass)", variables))
        // ROUND takes halves away from zero; ROUNDUP and ROUNDDOWN go away from and toward zero.
        assertEquals(price("1.13"), evaluate("ROUND(brass - 0.875, 2)", variables))
        assertEquals(price("-1.13"), evaluate("ROUND(0.875 - brass, 2)", variables))
        assertEquals(price("1.2"), evaluate("ROUNDUP(brass - 0.89, 1)", variables))
        assertEquals(price("1.1"), evaluate("ROUNDDOWN(brass - 0.81, 1)", variables))
        // A formula of numbers alone is a plain number.
        assertEquals(PriceState.Valid(Price(12_500), isPlainNumber = true), evaluate(" 1.25 ", emptyMap()))
        assertEquals(PriceState.Blank, evaluate("  ", variables))
    }

    @Test
    fun errorsBecomeProblems() {
        assertEquals(PriceState.Invalid(PriceProblem.UnknownVariables(listOf("ALU", "zinc"))), evaluate("zinc + ALU + brass", variables))
        assertEquals(PriceState.Invalid(PriceProblem.DivisionByZero), evaluate("brass / (brass - 2)", variables))
        assertEquals(PriceState.Invalid(PriceProblem.DivisionByZero), evaluate("FLOOR(brass, 0)", variables))
        assertEquals(PriceState.Invalid(PriceProblem.OutOfRange), evaluate("ROUND(brass, 5)", variables))
        assertEquals(PriceState.Invalid(PriceProblem.OutOfRange), evaluate("99999999999 * brass", variables))
        listOf("brass *", "(brass", "brass)", "2 $ 3", "ROUND(brass)", "SQRT(4)", "1..2", "MAX()").forEach {
            assertIs<PriceState.Invalid>(evaluate(it, variables), it).also { state -> assertIs<PriceProblem.Syntax>(state.problem, it) }
        }
        val overflow = (PriceFormula.parse("99999999999") as ParsedFormula.Valid).formula.evaluate(emptyMap())
        assertEquals(FormulaErrorKind.OVERFLOW, (overflow as EvaluationResult.Error).kind)
    }

    @Test
    fun fixedPricesRefuseVariablesAndNamesAreChecked() {
        assertEquals(PriceState.Invalid(PriceProblem.NotANumber), evaluateOrFallback("brass * 2", evaluate = false, variables))
        assertEquals(price("4"), evaluateOrFallback("brass * 2", evaluate = true, variables))
        assertTrue(isInvalid("brass * 2"))
        assertFalse(isInvalid("2 * 2"))
        assertFalse(isInvalid(""))
        assertTrue(PriceFormula.isValidIdentifier("COMEX_CU2"))
        listOf("", "2CU", "CU-2", "cu 2", "Round", "max").forEach { assertFalse(PriceFormula.isValidIdentifier(it), it) }
    }
}
