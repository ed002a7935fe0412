package com.dortano.core.data.local

import androidx.paging.PagingSource
import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Query("SELECT * FROM customer WHERE id = :id")
    suspend fun get(id: String): CustomerEntity?

    @Query(
        "SELECT * FROM customer WHERE account_id = :accountId AND deleted_at IS NULL AND (:query = '' " +
            "OR family_name LIKE '%' || :query || '%' OR given_names LIKE '%' || :query || '%' " +
            "OR company_name LIKE '%' || :query || '%' OR license_number LIKE '%' || :query || '%' " +
            "OR phone_number LIKE '%' || :query || '%') ORDER BY family_name COLLATE NOCASE, given_names COLLATE NOCASE"
    )
    fun search(accountId: String, query: String): PagingSource<Int, CustomerEntity>

    /** Customers with the same license number, or the same names, for the duplicate check. */
    @Query(
        "SELECT * FROM customer WHERE account_id = :accountId AND deleted_at IS NULL AND (" +
            "(:licenseNumber IS NOT NULL AND license_number = :licenseNumber COLLATE NOCASE) OR " +
            "(:familyName IS NOT NULL AND family_name = :familyName COLLATE NOCASE " +
            "AND (:givenNames IS NULL OR given_names = :givenNames COLLATE NOCASE)))"
    )
    suspend fun matching(accountId: String, familyName: String?, givenNames: String?, licenseNumber: String?): List<CustomerEntity>

    @Upsert
    suspend fun upsert(customer: CustomerEntity)

    @Query("SELECT * FROM vehicle WHERE id = :id")
    suspend fun vehicle(id: String): VehicleEntity?

    @Query("SELECT * FROM vehicle WHERE customer_id = :customerId AND deleted_at IS NULL")
    suspend fun vehiclesOf(customerId: String): List<VehicleEntity>

    @Query("SELECT * FROM vehicle WHERE customer_id IN (:customerIds) AND deleted_at IS NULL ORDER BY plate_number")
    fun observeVehicles(customerIds: List<String>): Flow<List<VehicleEntity>>

    @Upsert
    suspend fun upsertVehicle(vehicle: VehicleEntity)

    @Query("SELECT * FROM ticket WHERE customer_id = :customerId OR vendor_id = :customerId")
    suspend fun ticketsOf(customerId: String): List<TicketEntity>
}

@Dao
interface TicketDao {
    @Query("SELECT * FROM ticket WHERE id = :id")
    suspend fun get(id: String): TicketEntity?

    @Query("SELECT * FROM ticket WHERE location_id = :locationId AND status = :status ORDER BY created_at DESC")
    fun paged(locationId: String, status: String): PagingSource<Int, TicketEntity>

    @Query("SELECT * FROM ticket WHERE location_id = :locationId ORDER BY created_at DESC")
    fun pagedByLocation(locationId: String): PagingSource<Int, TicketEntity>

    @Query("SELECT * FROM ticket WHERE customer_id = :customerId OR vendor_id = :customerId ORDER BY created_at DESC")
    fun pagedByCustomer(customerId: String): PagingSource<Int, TicketEntity>

    @Query(
        "SELECT * FROM ticket WHERE (customer_id = :customerId OR vendor_id = :customerId) AND status != 'VOIDED' " +
            "AND created_at >= :start AND created_at < :end ORDER BY created_at"
    )
    suspend fun customerTickets(customerId: String, start: Long, end: Long): List<TicketEntity>

    @Query("SELECT * FROM ticket WHERE location_id = :locationId AND status = :status ORDER BY created_at DESC")
    suspend fun withStatus(locationId: String, status: String): List<TicketEntity>

    /** The tickets matching a search; every filter left null (or empty text) matches all. */
    @Query(
        "SELECT t.* FROM ticket t LEFT JOIN customer c ON c.id = t.customer_id " +
            "WHERE t.account_id = :accountId AND (:locationId IS NULL OR t.location_id = :locationId) " +
            "AND (:status IS NULL OR t.status = :status) " +
            "AND (:start IS NULL OR t.created_at >= :start) AND (:end IS NULL OR t.created_at < :end) " +
            "AND (:text = '' OR CAST(COALESCE(t.serial_number, t.tentative_serial_number) AS TEXT) = :text " +
            "OR t.description LIKE '%' || :text || '%' OR c.family_name LIKE '%' || :text || '%' " +
            "OR c.given_names LIKE '%' || :text || '%' OR c.company_name LIKE '%' || :text || '%') " +
            "AND (:minTotal IS NULL OR (SELECT COALESCE(SUM(amount), 0) FROM ticket_item WHERE ticket_id = t.id AND deleted_at IS NULL) >= :minTotal) " +
            "AND (:maxTotal IS NULL OR (SELECT COALESCE(SUM(amount), 0) FROM ticket_item WHERE ticket_id = t.id AND deleted_at IS NULL) <= :maxTotal) " +
            "AND (:anyItem = 1 OR EXISTS (SELECT 1 FROM ticket_item i LEFT JOIN commodity m ON m.id = i.commodity_id " +
            "WHERE i.ticket_id = t.id AND i.deleted_at IS NULL " +
            "AND (:commodityId IS NULL OR i.commodity_id = :commodityId) AND (:categoryId IS NULL OR m.category_id = :categoryId) " +
            "AND (:minGross IS NULL OR i.gross >= :minGross) AND (:maxGross IS NULL OR i.gross <= :maxGross) " +
            "AND (:minNet IS NULL OR COALESCE(i.gross, 0) - COALESCE(i.tare, 0) - COALESCE(i.deduction, 0) >= :minNet) " +
            "AND (:maxNet IS NULL OR COALESCE(i.gross, 0) - COALESCE(i.tare, 0) - COALESCE(i.deduction, 0) <= :maxNet) " +
            "AND (:minAmount IS NULL OR i.amount >= :minAmount) AND (:maxAmount IS NULL OR i.amount <= :maxAmount))) " +
            "ORDER BY CASE WHEN :sort = 'TOTAL_HIGHEST' THEN -(SELECT COALESCE(SUM(amount), 0) FROM ticket_item WHERE ticket_id = t.id AND deleted_at IS NULL) " +
            "WHEN :sort = 'TOTAL_LOWEST' THEN (SELECT COALESCE(SUM(amount), 0) FROM ticket_item WHERE ticket_id = t.id AND deleted_at IS NULL) END, " +
            "CASE WHEN :sort = 'DATE_OLDEST' THEN t.created_at ELSE -t.created_at END"
    )
    fun search(
        accountId: String, locationId: String?, status: String?, start: Long?, end: Long?, text: String,
        minTotal: Long?, maxTotal: Long?, anyItem: Boolean, commodityId: String?, categoryId: String?,
        minGross: Long?, maxGross: Long?, minNet: Long?, maxNet: Long?, minAmount: Long?, maxAmount: Long?,
        sort: String,
    ): PagingSource<Int, TicketEntity>

    /** The highest number this account's tickets carry, given or provisional. */
    @Query("SELECT MAX(COALESCE(serial_number, tentative_serial_number)) FROM ticket WHERE account_id = :accountId")
    suspend fun highestSerialNumber(accountId: String): Int?

    @Upsert
    suspend fun upsert(ticket: TicketEntity)

    @Query("SELECT * FROM ticket_item WHERE id = :id AND deleted_at IS NULL")
    suspend fun item(id: String): TicketItemEntity?

    @Query("SELECT * FROM ticket_item WHERE ticket_id = :ticketId AND deleted_at IS NULL ORDER BY created_at, id")
    suspend fun items(ticketId: String): List<TicketItemEntity>

    /** A commodity's bought items not yet counted into a reconciliation. */
    @Query(
        "SELECT i.* FROM ticket_item i JOIN ticket t ON t.id = i.ticket_id WHERE i.commodity_id = :commodityId " +
            "AND i.deleted_at IS NULL AND i.reconciled IS NULL AND t.status != 'VOIDED' ORDER BY i.created_at"
    )
    suspend fun unreconciledItems(commodityId: String): List<TicketItemEntity>

    @Upsert
    suspend fun upsertItem(item: TicketItemEntity)

    @Query("UPDATE ticket_item SET reconciled = :reconciliationId, modified_at = :modifiedAt WHERE id IN (:ids)")
    suspend fun markReconciled(ids: List<String>, reconciliationId: String, modifiedAt: Long)

    @Query("SELECT * FROM payment WHERE ticket_id = :ticketId AND void = 0 ORDER BY created_at")
    suspend fun payments(ticketId: String): List<PaymentEntity>

    @Insert
    suspend fun insertPayment(payment: PaymentEntity)

    @Insert
    suspend fun insertAudit(audit: TicketAuditEntity)

    @Query("SELECT * FROM ticket_audit WHERE ticket_id = :ticketId ORDER BY created_at")
    suspend fun audits(ticketId: String): List<TicketAuditEntity>
}

@Dao
interface PictureDao {
    @Query("SELECT * FROM picture WHERE entity_id = :entityId ORDER BY filename")
    suspend fun forEntity(entityId: String): List<PictureEntity>

    @Query("SELECT * FROM picture WHERE `key` = :key")
    suspend fun get(key: String): PictureEntity?

    @Upsert
    suspend fun upsert(picture: PictureEntity)

    @Query("UPDATE picture SET entity_id = :to WHERE entity_id = :from")
    suspend fun moveAll(from: String, to: String)
}

/** The prices an item is priced from: the list's latest entry for a commodity and its variables. */
@Dao
interface PricingDao {
    @Query(
        "SELECT * FROM price_list_item WHERE price_list_id = :priceListId AND commodity_id = :commodityId " +
            "AND effective_date <= :at ORDER BY effective_date DESC LIMIT 1"
    )
    suspend fun priceListItem(priceListId: String, commodityId: String, at: Long): PriceListItemEntity?

    @Query("SELECT * FROM price_variable WHERE account_id = :accountId AND deleted = 0")
    suspend fun variables(accountId: String): List<PriceVariableEntity>

    @Query("SELECT id FROM price_list WHERE account_id = :accountId AND is_default = 1 AND deleted_at IS NULL LIMIT 1")
    suspend fun defaultPriceList(accountId: String): String?
}
