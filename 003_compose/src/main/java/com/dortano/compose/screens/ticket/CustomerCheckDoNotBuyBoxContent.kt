/*
 * Renders the do-not-buy lookup status as one padded row holding an icon and a label, both chosen
 * by which LeadsLookupResult subtype was passed to the constructor. Callers invoke the instance
 * inside a column, and each call draws from that fixed result.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Pending
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.core.leads.lookup.LeadsLookupResult

class CustomerCheckDoNotBuyBoxContent(
    private val result: LeadsLookupResult
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.padding(8.dp)
        ) {
            // Each branch draws one icon and one label; a result matching none of these checks
            // leaves the row empty apart from its padding.
            when (result) {
                is LeadsLookupResult.Checking -> {
                    Icon(Icons.Default.Pending, contentDescription = null)
                    // The Row sets no spacing between its children, so this start padding is what
                    // separates the label from the icon.
                    Text("Checking DNB", modifier = Modifier.padding(start = 8.dp))
                }

                is LeadsLookupResult.DoNotBuyFound -> {
                    Icon(Icons.Default.Block, contentDescription = null)
                    Text("Do not buy", modifier = Modifier.padding(start = 8.dp))
                }

                is LeadsLookupResult.NoProblems -> {
                    Icon(Icons.Default.CheckCircle, contentDescription = null)
                    Text("Customer OK", modifier = Modifier.padding(start = 8.dp))
                }

                is LeadsLookupResult.NotFound -> {
                    Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = null)
                    Text("Customer not found", modifier = Modifier.padding(start = 8.dp))
                }

                is LeadsLookupResult.CheckFailed -> {
                    Icon(Icons.Default.Error, contentDescription = null)
                    Text("Check failed", modifier = Modifier.padding(start = 8.dp))
                }

                is LeadsLookupResult.LookupError -> {
                    // NotFound and LookupError share the HelpOutline icon, so only the label tells
                    // these two cases apart.
                    Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = null)
                    Text("Customer missing data", modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
