/*
 * Builds a printable price sheet. It starts with the account header and a title, then lists
 * categories in sorted name order and their commodities by name. Each commodity gets one row per
 * tier, showing the tier's minimum weight and its price per unit. Prices are evaluated at print
 * time from each tier's formula and the variables passed to the constructor.
 */
package com.dortano.compose.screens.prices

import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.format
import com.dortano.core.model.Account
import com.dortano.core.model.CategoryId
import com.dortano.core.model.DocumentType
import com.dortano.core.model.price.PriceListItem
import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintElement
import com.dortano.core.print.PrinterType
import com.dortano.core.print.header

/** The price sheet of a price list: each commodity's price per weight tier, by category. */
class PrintReceiptJob(
    private val account: Account,
    private val priceListItems: List<PriceListItem>,
    private val variables: Map<String, PriceVariableValue>,
    private val categories: Map<CategoryId, String>,
    type: DocumentType,
) : PrintDocument(name = "Prices", type = type) {
    override fun buildElements(type: PrinterType): List<PrintElement> = buildList {
        addAll(account.header())
        add(PrintElement.Divider)
        add(PrintElement.Text("Prices", bold = true, large = true))
        // Items whose category id is missing from the map are grouped under "", which sorts first
        // and is printed without a heading.
        priceListItems.groupBy { categories[it.commodity.categoryId].orEmpty() }.toSortedMap().forEach { (category, items) ->
            add(PrintElement.Divider)
            if (category.isNotEmpty()) add(PrintElement.Text(category, bold = true))
            for (item in items.sortedBy { it.commodity.name }) {
                add(PrintElement.Text(item.commodity.name))
                for (tier in item.tiers) {
                    // A tier with no minimum weight gets a blank indented label, so its price
                    // still lines up in the row.
                    val weight = tier.minWeight?.let { "  from ${it.format()}" } ?: "  "
                    add(PrintElement.Row(weight, "${price(tier.formula)}/${item.unit.abbreviation}"))
                }
            }
        }
    }

    private fun price(formula: String): String {
        // A formula that does not parse, or evaluates to no value, prints "-" rather than stopping
        // the sheet.
        val parsed = PriceFormula.parse(formula) as? ParsedFormula.Valid ?: return "-"
        val result = parsed.formula.evaluate(variables) as? EvaluationResult.Value ?: return "-"
        // The price is formatted in the account's currency.
        return MoneyFormatter.format(result.value, account.currency)
    }
}
