/*
 * Streams the account's packages from the view model's repository into a given flow collector. It
 * passes the caller's category and commodity through unchanged and rewrites the status set.
 */
package com.dortano.compose.screens.inventory

import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ShipmentPackage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Function to generate the packagesFlow based on current filters
class PackagesFlowLambda(private val viewModel: InventoryViewModel) {
    /**
     * Suspends while forwarding every list the repository emits, so it returns only once that
     * source flow completes.
     */
    suspend fun create(
        collector: FlowCollector<List<@JvmSuppressWildcards ShipmentPackage>>,
        filters: PackageFilters,
    ) {
        viewModel.logger.d {
            "generating packages with filters: $filters"
        }

        collector.emitAll(
            viewModel.inventoryRepository.observePackages(
                viewModel.accountId,
                PackageFilters(
                    // An empty status filter means every status
                    filters.status.ifEmpty {
                        // For example, an empty set becomes every PackageStatus entry.
                        PackageStatus.entries.toSet()
                    },
                    filters.categoryId,
                    filters.commodityId,
                ),
            ),
        )
    }
}
