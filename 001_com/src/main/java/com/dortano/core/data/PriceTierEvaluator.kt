/*
 * Turns a price tier's formula text into an evaluation result, so a blank formula or a syntax
 * error is settled before any evaluation against the variables.
 */
package com.dortano.core.data

import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.FormulaErrorKind
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.model.price.PriceTier

/** A price tier's price: its formula worked out with the price variables. */
object PriceTierEvaluator {
    fun evaluate(tier: PriceTier, variables: Map<String, PriceVariableValue>): EvaluationResult =
        when (val parsed = PriceFormula.parse(tier.formula)) {
            // A blank formula gives Empty rather than an error; a parse failure becomes a SYNTAX
            // error that carries the parser's detail.
            ParsedFormula.Blank -> EvaluationResult.Empty
            is ParsedFormula.SyntaxError -> EvaluationResult.Error(FormulaErrorKind.SYNTAX, parsed.detail)
            is ParsedFormula.Valid -> parsed.formula.evaluate(variables)
        }
}
