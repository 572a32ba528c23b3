/*
 * Drives one full MainActivity start under Robolectric against a seeded database and prints what
 * came up instead of asserting it. It seeds two accounts and a scheduled payment, grants
 * notification-listener access, and places a home widget. Then it builds the activity and reads
 * the bridge plugin, a rebind timestamp in shared preferences, the armed alarms and the widget's
 * total text. Nothing is asserted, so the printed lines are the test's result.
 */
package com.brinero.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: MainActivity under Robolectric, the app's host here, on a database
 * made from the schema as the web side would have made it, with notification access granted and
 * the home widget placed. It prints what the start shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The helper connection is closed by use before the activity starts, so the activity opens
        // the database itself and finds these rows.
        TestDb.create(context).use { db ->
            val cash = TestDb.account(db, "Cash", "cash", 50_000)
            TestDb.account(db, "CIB", "bank", 1_250_000)
            // Rent falls due three days ahead and is charged to the cash account, so it is a
            // future reminder that start-up can arm.
            TestDb.scheduled(db, "Rent", 800_000, System.currentTimeMillis() + 3 * 86_400_000L, sourceAccountId = cash)
        }
        // Writing the listener's flattened component name under enabled_notification_listeners
        // makes notification access read as granted.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
            ComponentName(context, BrineroNotificationListener::class.java).flattenToString())
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Placed before the activity starts, so a widget refresh during start has a view to
        // update.
        val widget = widgets.createWidget(BrineroWidgetProvider::class.java, R.layout.widget_brinero)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val plugin = activity.bridge.getPlugin("BrineroNative")
        println("Bridge up: ${activity.bridge.webView.javaClass.simpleName}, plugin ${plugin?.id ?: "missing"} registered")
        // The default is 0, so any positive value means a rebind was asked for during start.
        val rebindAt = context.getSharedPreferences("brinero_prefs", Context.MODE_PRIVATE).getLong("listener_last_rebind_at", 0L)
        println("Notification listener rebind asked: ${rebindAt > 0}")
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        println("Reminders resynced: ${alarms.size} alarm(s) armed")
        val view = widgets.getViewFor(widget)
        println("Widget refreshed: ${view.findViewById<TextView>(R.id.widget_total_label)!!.text} ${view.findViewById<TextView>(R.id.widget_total)!!.text}")
    }
}
