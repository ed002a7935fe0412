package com.dortano.core.data.mapper

import com.dortano.core.model.AccountId
import com.dortano.core.model.QuickWord
import com.dortano.core.network.model.QuickWordDTO
import kotlin.time.Clock

/** A quick word in its wire form, for the account it belongs to. */
object QuickWordMapper {
    fun toDto(word: QuickWord, accountId: AccountId): QuickWordDTO = QuickWordDTO(
        id = word.id,
        accountId = accountId,
        locationId = word.locationId,
        rank = word.orderKey,
        value = word.text,
        modifiedAt = Clock.System.now(),
        textColor = word.textColor,
        backgroundColor = word.backgroundColor,
    )
}
