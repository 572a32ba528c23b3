/*
 * Robolectric tests of MainActivity as host of the BrineroNative bridge plugin: start-up work,
 * handing over launch actions, back handling and data-changed events. Each test starts from a
 * TestDb with one 10 000 cash account. It builds the activity through setup(), so create, start
 * and resume have all run. Plugin methods are invoked with activity.call, and plugin events are
 * observed with activity.listen.
 */
package com.brinero.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestDb.create(context).use { TestDb.account(it, "Cash", "cash", 10_000) }
    }

    private fun start(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun startsWithThePluginEdgeToEdgeAndResyncsOnResume() {
        // The widget is placed before start, so the start-up refresh has a view to draw into.
        val widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(BrineroWidgetProvider::class.java, R.layout.widget_brinero)
        TestDb.open(context).use { TestDb.scheduled(it, "Rent", 30_000, System.currentTimeMillis() + 86_400_000L) }
        TestDb.open(context).use { TestDb.account(it, "CIB", "bank", 90_000) }
        val activity = start().get()
        // Start-up records that the entitlement migration check has run.
        assertTrue(context.getSharedPreferences("brinero_entitlement", Context.MODE_PRIVATE).getBoolean("migration_checked_v16", false))
        assertNotNull(activity.bridge.getPlugin("BrineroNative"))

        val content = activity.findViewById<View>(android.R.id.content)!!
        // System-bar insets of 32, 48, 8 and 24 arrive. The content takes the left, right and
        // bottom as padding, and its top padding stays 0.
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(32, 48, 8, 24)).build())
        assertEquals(listOf(32, 0, 8, 24), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))

        // One alarm, for the single future Rent reminder.
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        // 10 000 cash plus 90 000 CIB is 100 000 minor units, shown as EGP 1,000.00.
        assertEquals("EGP 1,000.00", shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget)
            .findViewById<TextView>(R.id.widget_total)!!.text.toString())
    }

    @Test
    fun launchActionsAreHandedOverOnceAndRemovedFromTheIntent() {
        val controller = start(Intent(context, MainActivity::class.java).putExtra("brinero_action", "open-plans").putExtra("messageId", 7L))
        val activity = controller.get()
        // The extras are removed from the intent during start, so the action is read only once.
        assertFalse(activity.intent.hasExtra("brinero_action"))
        val first = activity.call("takeLaunchAction").result
        assertEquals("open-plans", first.getString("action"))
        assertEquals(7L, first.getLong("messageId"))
        // A second take returns a result with no action.
        assertFalse(activity.call("takeLaunchAction").result.has("action"))

        val record = Intent(context, MainActivity::class.java).putExtra("quick_record", "TRUE").putExtra("open_profile", "work")
        controller.newIntent(record)
        // The upper-case TRUE is accepted, and together with the work profile it maps to
        // open-work-record.
        assertEquals("open-work-record", activity.call("takeLaunchAction").result.getString("action"))
        // The extras are removed from an intent delivered through newIntent too.
        assertFalse(record.hasExtra("quick_record") || record.hasExtra("open_profile"))
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("open_profile", "work"))
        assertEquals("open-work", activity.call("takeLaunchAction").result.getString("action"))
    }

    @Test
    fun backIsHandedToTheWebSideWhenItListens() {
        val activity = start().get()
        activity.onBackPressedDispatcher.onBackPressed()
        // With nothing listening on the web side, back finishes the activity.
        assertTrue(activity.isFinishing)

        val listening = start().get()
        // Once back is listened for, the press is sent as one event and the activity stays open.
        val events = listening.listen(BrineroNativePlugin.EVENT_BACK_BUTTON)
        listening.onBackPressedDispatcher.onBackPressed()
        assertFalse(listening.isFinishing)
        assertEquals(1, events.results.size)
    }

    @Test
    fun dataChangedReachesTheWebSideAfterABankMessageIsPosted() {
        val activity = start().get()
        val events = activity.listen(BrineroNativePlugin.EVENT_DATA_CHANGED)
        BankMessageStore(context).use {
            // Inserted into the store directly, without the listener, so
            // processPendingBankMessages has exactly one message to post.
            it.insertIfNew("com.google.android.apps.messaging", "Bank", "You paid EGP 25 from your cash wallet", System.currentTimeMillis())
        }
        // The text names the cash wallet, which resolves to the only account, so the message is
        // posted.
        assertEquals(1, activity.call("processPendingBankMessages").result.getInt("posted"))
        assertTrue(events.results.any { it.getString("reason") == "bank-auto-post" })
        // A message that stays pending tells the web side too.
        val listener = Robolectric.buildService(BrineroNotificationListener::class.java).create().get()
        listener.onNotificationPosted(android.service.notification.StatusBarNotification(
            "com.google.android.apps.messaging", "com.google.android.apps.messaging", 9, null, 0, 0,
            android.app.Notification.Builder(context, "bank").setContentTitle("Bank").setContentText("You paid EGP 150 from your account").build(),
            android.os.Process.myUserHandle(), null, System.currentTimeMillis()))
        // A message that stays pending raises its own event reason.
        assertTrue(events.results.any { it.getString("reason") == "bank-pending" })
    }
}
