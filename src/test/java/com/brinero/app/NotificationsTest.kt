/*
 * Drives the notification paths end to end under Robolectric. Each test seeds a fresh database
 * with a Cash account of 10,000 minor units and a CIB account of 90,000. It then calls
 * NotificationScheduler or BrineroNotifications and reads back what the shadow NotificationManager
 * holds. A reveal action is followed by sending its PendingIntent and building AuthGateActivity
 * from the started intent, so the biometric shadow decides whether the masked text gets replaced.
 * Alarm tests read the shadow AlarmManager, copy an alarm's intent before firing it, and resend
 * the copy to check that a slot posts only once.
 */
package com.brinero.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * The Robolectric application, whose system services below are the shadows the assertions
     * inspect.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val nm = context.getSystemService(NotificationManager::class.java)!!
    private val alarms = context.getSystemService(AlarmManager::class.java)!!
    /**
     * Milliseconds in one day, 24 × 3,600,000, used to place a due date a whole number of days
     * ahead.
     */
    private val day = 86_400_000L
    /**
     * Row ids of the two seeded accounts, set in setUp and used as account filters and as a
     * transfer's source.
     */
    private var cash = 0
    private var bank = 0

    @Before
    fun setUp() {
        // create deletes any earlier database file, so every test starts from the same two
        // accounts, whose sum of 100,000 minor units shows as EGP 1,000.00 in the total.
        TestDb.create(context).use { db ->
            cash = TestDb.account(db, "Cash", "cash", 10_000)
            bank = TestDb.account(db, "CIB", "bank", 90_000)
        }
    }

    /**
     * Null when nothing is posted under the id, which the assertNull checks rely on.
     */
    private fun posted(id: Int): Notification? = shadowOf(nm).getNotification(id)
    /**
     * A null notification or a missing text extra gives null instead of throwing.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Runs queued main-thread work, such as receiver and activity callbacks queued by a send or a
     * broadcast.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Passes the biometric session that AuthGateActivity opened, then idles so the reveal is
     * posted before the next assertion.
     */
    private fun unlock() = ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully().also { idle() }
    private fun save(settings: BrineroNotificationSettings) = NotificationSettingsStore.save(context, settings)

    /** Delivers a PendingIntent's broadcast to the manifest's receiver, as the system would. */
    private fun fire(pending: android.app.PendingIntent) {
        pending.send()
        idle()
    }

    @Test
    fun afterTransactionPostsAMaskedAlertWhoseShowBalanceRevealsIt() {
        // A null balance makes the amount come from the seeded accounts, as the later reveal of
        // EGP 1,000.00 shows.
        assertTrue(NotificationScheduler.afterTransaction(context, null))
        val masked = posted(BrineroNotifications.TRANSACTION_NOTIFICATION_ID)!!
        assertEquals("Balance: ••••••", text(masked))
        // The first action is the show-balance one; sending it starts AuthGateActivity instead of
        // changing the notification directly.
        fire(masked.actions[0].actionIntent)
        val gate = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AuthGateActivity.ACTION_REVEAL_NOTIFICATION, gate.action)
        // The balance stays masked until the owner passes the device's check; a cancelled check reveals nothing.
        val refused = Robolectric.buildActivity(AuthGateActivity::class.java, gate).setup().get()
        assertEquals("Balance: ••••••", text(posted(BrineroNotifications.TRANSACTION_NOTIFICATION_ID)))
        // A user-cancelled error finishes this first gate and leaves the notification masked.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "x")
        idle()
        assertTrue(refused.isFinishing)
        assertEquals("Balance: ••••••", text(posted(BrineroNotifications.TRANSACTION_NOTIFICATION_ID)))
        // A second gate built from the same intent is the one that succeeds and reveals.
        Robolectric.buildActivity(AuthGateActivity::class.java, gate).setup()
        unlock()
        assertEquals("Balance: EGP 1,000.00", text(posted(BrineroNotifications.TRANSACTION_NOTIFICATION_ID)))

        // One account's masked voice balance reveals that account's balance, not the total.
        save(BrineroNotificationSettings(voiceBalanceVisibility = "masked"))
        // 90,000 minor units for CIB reveal as EGP 900.00, the account's own balance rather than
        // the 1,000.00 total.
        assertTrue(NotificationScheduler.voiceBalance(context, 90_000, "CIB"))
        fire(posted(1002)!!.actions[0].actionIntent)
        // The reveal action again starts a gate, taken from the started-activity queue and built
        // here.
        Robolectric.buildActivity(AuthGateActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        unlock()
        assertEquals("CIB balance: EGP 900.00", text(posted(1002)))

        // The account filter: an account outside it posts nothing, and the total covers the filter.
        nm.cancelAll()
        save(BrineroNotificationSettings(accountIds = listOf(cash)))
        // bank is outside the saved filter, so the call returns false and posts nothing.
        assertFalse(NotificationScheduler.afterTransaction(context, 5L, bank))
        assertTrue(NotificationScheduler.afterTransaction(context, 5L, cash))
        // The reveal intent carries 10,000, which is Cash's balance alone; it is neither the 5
        // passed in nor the 100,000 total of both accounts.
        assertEquals(10_000L, posted(1001)!!.actions[0].actionIntent.let { shadowOf(it).savedIntent.getLongExtra(BrineroNotifications.EXTRA_BALANCE_MINOR, 0) })
        nm.cancelAll()
        // With after-transaction alerts turned off, the call refuses before posting.
        save(BrineroNotificationSettings(notifyAfterTransaction = false))
        assertFalse(NotificationScheduler.afterTransaction(context, 5L))
        assertNull(posted(1001))
    }

    @Test
    fun voiceBalanceFollowsTheSettings() {
        // A null total becomes the sum of both accounts, EGP 1,000.00, while an explicit 10,000
        // labelled Cash shows as EGP 100.00.
        assertTrue(NotificationScheduler.voiceBalance(context, null))
        assertEquals("Total balance: EGP 1,000.00", text(posted(BrineroNotifications.BALANCE_NOTIFICATION_ID)))
        assertTrue(NotificationScheduler.voiceBalance(context, 10_000L, "Cash"))
        assertEquals("Cash balance: EGP 100.00", text(posted(BrineroNotifications.BALANCE_NOTIFICATION_ID)))

        // Masked mode keeps the label in the visible text and also puts it in the reveal intent,
        // so the revealed text can name the account.
        save(BrineroNotificationSettings(voiceBalanceVisibility = "masked"))
        nm.cancelAll()
        assertTrue(NotificationScheduler.voiceBalance(context, 10_000L, "Cash"))
        val masked = posted(1002)!!
        assertEquals("Cash balance: ••••••", text(masked))
        assertEquals("Cash", shadowOf(masked.actions[0].actionIntent).savedIntent.getStringExtra(BrineroNotifications.EXTRA_ACCOUNT_LABEL))

        // balanceMode off refuses a voice request even when an amount is given.
        save(BrineroNotificationSettings(balanceMode = "off"))
        assertFalse(NotificationScheduler.voiceBalance(context, 10_000L))
    }

    @Test
    fun transferRemindersAreArmedPostedOnceAndDropped() {
        val now = System.currentTimeMillis()
        // The due date is three days after the start of today, so under the default settings the
        // reminder slot lies in the future.
        val due = NotificationScheduleMath.startOfDay(now) + 3 * day
        // scheduled returns the row id and always sets the recipient to Landlord, which appears in
        // the reminder text.
        val rent = TestDb.open(context).use { TestDb.scheduled(it, "Rent", 30_000, due, sourceAccountId = bank) }
        NotificationScheduler.resyncAll(context)
        // single() asserts that exactly one alarm was armed for the one pending transfer.
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        // Uses the same math as the scheduler with default settings and no prior delivery, so its
        // slot must equal the armed trigger time.
        val slot = NotificationScheduleMath.nextScheduledFire(BrineroNotificationSettings(), due, now)!!
        assertEquals(slot.fireAtMillis, alarm.triggerAtTime)
        // Copied before firing so that the same slot can be delivered a second time below.
        val delivered = Intent(shadowOf(alarm.operation).savedIntent)
        fire(alarm.operation!!)
        // Each reminder's id is the base plus the transfer's row id, so reminders for different
        // transfers do not overwrite each other.
        val reminderId = BrineroNotifications.REMINDER_NOTIFICATION_BASE_ID + rent
        // 30,000 minor units format as EGP 300.00, followed by the description and then the
        // recipient.
        assertEquals("EGP 300.00 — Rent — Landlord", text(posted(reminderId)))
        // The same slot delivered again posts nothing new.
        nm.cancelAll()
        context.sendBroadcast(delivered)
        idle()
        assertNull(posted(reminderId))

        // Paid: the next sync drops its alarm.
        TestDb.open(context).use { it.execSQL("UPDATE scheduled_transfers SET status = 'done'") }
        NotificationScheduler.resyncAll(context)
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        // The set of known transfer ids is emptied as well, so nothing stays tracked for the paid
        // transfer.
        assertTrue(NotificationSettingsStore.knownTransferIds(context).isEmpty())
    }

    @Test
    fun periodicBalanceIsPostedAndReArmedOncePerSlot() {
        save(BrineroNotificationSettings(balanceMode = "interval", balanceIntervalHours = 6))
        NotificationScheduler.resyncAll(context)
        // Exactly one alarm is armed, for the periodic balance, since this test creates no
        // transfers.
        val alarm = shadowOf(alarms).scheduledAlarms.single()
        val delivered = Intent(shadowOf(alarm.operation).savedIntent)
        fire(alarm.operation!!)
        // With the default visibility, the periodic balance is posted masked.
        assertEquals("Balance: ••••••", text(posted(BrineroNotifications.PERIODIC_BALANCE_NOTIFICATION_ID)))
        val next = shadowOf(alarms).scheduledAlarms.single()
        // Firing re-arms exactly one alarm, 6 × 3,600,000 ms after the slot that just fired rather
        // than after the current time.
        assertEquals(alarm.triggerAtTime + 6 * 3_600_000L, next.triggerAtTime)

        nm.cancelAll()
        // Resending the old slot's intent posts nothing, so each slot is posted once.
        context.sendBroadcast(delivered)
        idle()
        assertNull(posted(1003))
    }

    @Test
    fun testNotificationChannelsGuidanceAndPrompts() {
        BrineroNotifications.postTestNotification(context)
        assertEquals("Test notification — notifications are working", text(posted(BrineroNotifications.TEST_NOTIFICATION_ID)))
        // Three channels exist once the first notification has been posted.
        assertEquals(3, nm.notificationChannels.size)
        assertTrue(BrineroNotifications.headsUpEnabled(context))
        assertNull(BrineroNotifications.guidance(context))
        // Both the reminders channel is lowered and notifications are turned off before the check,
        // so the guidance asserted below reflects the two changes together.
        nm.createNotificationChannel(nm.getNotificationChannel(BrineroNotifications.CHANNEL_REMINDERS).apply { importance = NotificationManager.IMPORTANCE_LOW })
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals("enable_notifications_in_settings", BrineroNotifications.guidance(context))

        // 12,345 minor units format as EGP 123.45; hidden swaps the amount for the mask and keeps
        // the prefix.
        BrineroNotifications.postTransactionNotification(context, 12_345, hidden = false)
        assertEquals("New balance: EGP 123.45", text(posted(1001)))
        BrineroNotifications.postTransactionNotification(context, 12_345, hidden = true)
        assertEquals("New balance: ••••••", text(posted(1001)))

        BrineroNotifications.postBankMessageNotification(context, 42, "EGP 150 paid")
        // The tap intent opens MainActivity with the action name and the message id 42 as extras.
        val open = shadowOf(posted(2042)!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("review-bank-message", open.getStringExtra("brinero_action"))
        assertEquals(42L, open.getLongExtra("messageId", 0))
    }
}
