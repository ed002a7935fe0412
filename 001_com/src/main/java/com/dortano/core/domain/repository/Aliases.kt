/*
 * Gives the domain repository package the data InventoryRepository under the same name.
 */
package com.dortano.core.domain.repository

typealias InventoryRepository = com.dortano.core.data.InventoryRepository
