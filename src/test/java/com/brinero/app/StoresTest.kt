/*
 * Checks the small persistent stores against the Robolectric application: the notification
 * settings round trip, the one-time grandfather migration, launch actions that are handed over
 * once, and the trimmed work account number. Robolectric gives each test a fresh application, so
 * no test sees another test's data.
 */
package com.brinero.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun notificationSettingsLoadAndSave() {
        // With nothing saved yet, load returns the defaults.
        assertEquals(BrineroNotificationSettings.DEFAULTS, NotificationSettingsStore.load(context))
        // An empty account list survives the round trip as empty, and a later save replaces it.
        val settings = BrineroNotificationSettings(balanceMode = "interval", balanceIntervalHours = 6, accountIds = emptyList())
        assertTrue(NotificationSettingsStore.save(context, settings))
        assertEquals(settings, NotificationSettingsStore.load(context))
        NotificationSettingsStore.save(context, settings.copy(accountIds = listOf(4, 9)))
        assertEquals(listOf(4, 9), NotificationSettingsStore.load(context).accountIds)
    }

    @Test
    fun migrationDecidesOnceAndKeepsItsAnswer() {
        // A fresh install with no data and no update is not grandfathered.
        assertFalse(EntitlementStore.ensureMigration(context))
        // Data that appears later does not change the stored answer.
        TestDb.create(context).close()
        // The first answer, false, stays stored even though a database now exists.
        assertFalse(EntitlementStore.isGrandfathered(context))
        assertEquals("open", EntitlementStore.state(context).source)
    }

    @Test
    fun existingDataGrandfathersOnTheFirstRun() {
        // Because a database exists before the first migration call, that call grandfathers.
        TestDb.create(context).close()
        assertTrue(EntitlementStore.ensureMigration(context))
        assertTrue(EntitlementStore.state(context).grandfathered)
    }

    @Test
    fun launchActionIsHandedOverOnce() {
        LaunchActionPrefs.write(context, "open-plans", 12L)
        assertEquals("open-plans" to 12L, LaunchActionPrefs.take(context))
        // take clears what it returned, so a second call gives two nulls.
        assertEquals(null to null, LaunchActionPrefs.take(context))
        // Written without an id, the pair comes back with a null id.
        LaunchActionPrefs.write(context, "open-work")
        assertNull(LaunchActionPrefs.take(context).second)
    }

    @Test
    fun workAccountNumber() {
        // With nothing stored, the number reads as an empty string.
        assertEquals("", WorkAccountStore.get(context))
        WorkAccountStore.set(context, " 1234567 ")
        assertEquals("1234567", WorkAccountStore.get(context))
        WorkAccountStore.clear(context)
        assertEquals("", WorkAccountStore.get(context))
    }
}
