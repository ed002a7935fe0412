package com.dortano.core.data

import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserRole
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AccessCheckerTest {
    private val client = createSupabaseClient("http://127.0.0.1:9", "anon") {}

    @Test
    fun `permissions follow the user's roles and change with them`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { fixture ->
            val checker = AccessChecker(fixture.database, client)
            val cashier = fixture.user("Casey", "cashier")
            val manager = fixture.user("Morgan", "manager")
            val admin = fixture.user("Alex", "admin")

            assertFalse(checker.observe(cashier, Permission.SET_PRICE).first())
            assertTrue(checker.check(cashier, Permission.CREATE_PAYMENT).first())
            assertTrue(PermissionChecks.check(checker, manager, Permission.MANAGE_TILL_STATIONS).first())
            assertFalse(checker.watch(manager, Permission.EDIT_LOCATIONS).first())
            assertTrue(checker.permissionFlow(admin, Permission.EDIT_USERS).first())
            assertEquals(true, checker.getUser(admin)?.canManageUsers)

            assertIs<SaveResult.Success<Unit>>(checker.updateUser(cashier, "Casey", null, admin, setOf(UserRole.ADMIN)))
            assertTrue(checker.observe(cashier, Permission.EDIT_CATEGORIES).first())
            assertEquals(setOf(UserRole.ADMIN), checker.getUser(cashier)?.roles)
            assertEquals(3, checker.usersFor(admin.value).first().size)
        }
    }
}
