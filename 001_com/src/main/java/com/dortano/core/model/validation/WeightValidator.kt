package com.dortano.core.model.validation

import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight

/**
 * The weights and prices an item or package may hold: none, or from zero up to what the backend's
 * columns store (999,999.999 for a weight, 9,999.9999 for a price).
 */
object WeightValidator {
    private const val MAX_WEIGHT_THOUSANDTHS = 999_999_999L
    private const val MAX_PRICE_TEN_THOUSANDTHS = 99_999_999L

    fun isValidWeight(weight: Weight?): Boolean = weight == null || weight.thousandths in 0..MAX_WEIGHT_THOUSANDTHS

    fun isValidPrice(price: Price?): Boolean = price == null || price.tenThousandths in 0..MAX_PRICE_TEN_THOUSANDTHS
}
