package com.dortano.compose.screens.prices

import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.FormulaErrorKind
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.PriceVariableValue

// Resolves the shared `PriceFormula` engine into the price editor's display state.

// With `evaluate == false` only constant formulas are evaluated; any other formula, and any
// syntax error, surfaces as `NotANumber`.
fun evaluateOrFallback(
    formula: String,
    evaluate: Boolean,
    variables: Map<String, PriceVariableValue>,
): PriceState = if (evaluate) {
    evaluate(formula, variables)
} else {
    when (val parsed = PriceFormula.parse(formula)) {
        is ParsedFormula.SyntaxError -> PriceState.Invalid(PriceProblem.NotANumber)
        ParsedFormula.Blank -> PriceState.Blank
        is ParsedFormula.Valid -> if (parsed.formula.isConstant) {
            // A constant formula references no variables, so the caller's map is dropped. The
            // string is parsed a second time inside `evaluate`.
            evaluate(formula, emptyMap())
        } else {
            PriceState.Invalid(PriceProblem.NotANumber)
        }
    }
}

fun evaluate(
    formula: String,
    variables: Map<String, PriceVariableValue>,
): PriceState {
    return when (val parsed = PriceFormula.parse(formula)) {
        is ParsedFormula.SyntaxError -> PriceState.Invalid(PriceProblem.Syntax(parsed.detail))
        ParsedFormula.Blank -> PriceState.Blank
        is ParsedFormula.Valid -> when (
            val result = parsed.formula.evaluate(variables)
        ) {
            // A formula that parses but yields no value is shown like blank input, not as an
            // error.
            EvaluationResult.Empty -> PriceState.Blank
            is EvaluationResult.Value -> PriceState.Valid(
                price = result.value,
                // `isConstant` distinguishes a literal-only formula from a variable-relative one.
                isPlainNumber = parsed.formula.isConstant,
            )
            is EvaluationResult.Error -> PriceState.Invalid(result.toProblem(
                parsed,
                variables,
            ))
        }
    }
}

// A formula is invalid when it is variable-relative (not constant), or when it has a syntax
// error and the input contains a letter. Blank input is never invalid.
fun isInvalid(formula: String): Boolean = when (val parsed = PriceFormula.parse(
    formula,
)) {
    ParsedFormula.Blank -> false
    is ParsedFormula.SyntaxError -> formula.any(Char::isLetter)
    is ParsedFormula.Valid -> !parsed.formula.isConstant
}

private fun EvaluationResult.Error.toProblem(
    valid: ParsedFormula.Valid,
    variables: Map<String, PriceVariableValue>,
): PriceProblem = when (kind) {
    // This detail comes from the evaluation result, not from the parse step.
    FormulaErrorKind.SYNTAX -> PriceProblem.Syntax(detail)
    // Variables of the formula that no known variable matches, ignoring case.
    FormulaErrorKind.UNKNOWN_VARIABLE -> PriceProblem.UnknownVariables(
        valid.formula.variableNames
            .filter { name -> variables.keys.none { it.equals(name, ignoreCase = true) } }
            .sorted(),
    )
    FormulaErrorKind.DIVISION_BY_ZERO -> PriceProblem.DivisionByZero
    // Overflow and out-of-range map to one problem, so the editor cannot tell them apart.
    FormulaErrorKind.OVERFLOW, FormulaErrorKind.OUT_OF_RANGE -> PriceProblem.OutOfRange
}
