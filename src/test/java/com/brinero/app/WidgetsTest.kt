/*
 * Checks the home, work and voice app widgets under Robolectric. Each test seeds accounts through
 * TestDb, or shared preferences for the work widget. It then creates a widget with
 * ShadowAppWidgetManager so the provider builds RemoteViews, and reads TextViews from the shadow's
 * view or from views laid out at a chosen size. Clicks run the views' pending intents, and the
 * main looper is idled so the provider's refresh lands before the next read. Hiding amounts in one
 * widget also masks the work widget, which shows they share state. The formatting helpers are
 * checked directly at the end.
 */
package com.brinero.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * One day in milliseconds, used to put scheduled transfers two days behind and two days ahead
     * of now.
     */
    private val day = 86_400_000L

    private fun home() = widgets.createWidget(BrineroWidgetProvider::class.java, R.layout.widget_brinero)
    private fun view(id: Int): View = widgets.getViewFor(id)
    private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.text.toString()
    /**
     * Clicks on the shadow's view by default. A view laid out at a chosen size can be passed
     * instead so its controls are the ones clicked.
     */
    private fun click(id: Int, viewId: Int, root: View = view(id)) {
        root.findViewById<View>(viewId)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The provider's views as a host lays them out at a size in dp (the shadow draws the smallest). */
    private fun drawn(id: Int, width: Float, height: Float): ViewGroup {
        // widgetInfos and lastRemoteViews are private shadow fields, reached by reflection. They
        // hold the provider's latest update, from which getRemoteViewsToApply picks the layout
        // mapped to the given size.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(widgets, "widgetInfos")[id]
        val remote = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews")
        val density = context.resources.displayMetrics.density
        return (remote.getRemoteViewsToApply(context, SizeF(width, height)).apply(context, FrameLayout(context)) as ViewGroup).apply {
            // Sizes are in dp and are scaled by density to pixels, so 180 dp at density 2 gives
            // 360 px. EXACTLY specs force that size, so the bounds checks test the real layout.
            measure(exactly((width * density).toInt()), exactly((height * density).toInt()))
            layout(0, 0, measuredWidth, measuredHeight)
        }
    }
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
    private fun insideBounds(root: ViewGroup, viewId: Int): Boolean {
        val view = root.findViewById<View>(viewId)!!
        // The child's rect is moved into root coordinates. An empty rect (zero width or height)
        // counts as not inside, so a collapsed control fails.
        val rect = Rect(0, 0, view.width, view.height).also { root.offsetDescendantRectToMyCoords(view, it) }
        return !rect.isEmpty && Rect(0, 0, root.width, root.height).contains(rect)
    }
    private fun startedActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Seeds Cash at 100.00 and CIB at 900.00, a 1,000.00 total, and can also write a language
     * setting. It returns both row ids.
     */
    private fun database(language: String? = null): Pair<Int, Int> = TestDb.create(context).use { db ->
        val cash = TestDb.account(db, "Cash", "cash", 10_000, color = "#FF5722")
        val bank = TestDb.account(db, "CIB", "bank", 90_000)
        language?.let { TestDb.setting(db, "language", it) }
        cash to bank
    }

    @Test
    fun homeWidgetShowsTheDatabaseInEnglishAndArabic() {
        val (cash, _) = database()
        // An expense of 2_500 from cash and an income of 1_000 into cash give 1,000.00 − 25.00 +
        // 10.00 = 985.00.
        BrineroDb.insertQuickTransaction(context, "expense", 2_500, cash, null, null, null)
        BrineroDb.insertQuickTransaction(context, "income", 1_000, null, cash, null, null)
        val id = home()
        assertEquals("EGP 985.00", text(id, R.id.widget_total))
        assertEquals("Spent: EGP 25.00", text(id, R.id.widget_spent))
        assertEquals("Received: EGP 10.00", text(id, R.id.widget_received))

        // Arabic takes effect on the next refresh: right-to-left layout, Arabic-Indic digits, the
        // currency after the amount, and no .00 on whole amounts.
        TestDb.open(context).use { TestDb.setting(it, "language", "ar") }
        BrineroWidgetProvider.refresh(context)
        assertEquals(View.LAYOUT_DIRECTION_RTL, view(id).apply { measure(0, 0) }.layoutDirection)
        assertEquals("٩٨٥ ج.م", text(id, R.id.widget_total))
        assertEquals("المصروف: ٢٥ ج.م", text(id, R.id.widget_spent))
    }

    @Test
    fun snapshotStandsInWhenTheDatabaseHasNoAccountsAndABrokenOneIsRefused() {
        // The database exists but holds no accounts, so the widget falls back on the written
        // snapshot, and 123_456 shows as EGP 1,234.56.
        TestDb.create(context).close()
        val good = WidgetSnapshot(123_456, 1_000, 2_000)
        assertTrue(BrineroWidgetProvider.writeSnapshot(context, good, false))
        val id = home()
        assertEquals("EGP 1,234.56", text(id, R.id.widget_total))
        // An all-zero snapshot is refused with false. The next refresh still shows the earlier
        // good one.
        assertFalse(BrineroWidgetProvider.writeSnapshot(context, WidgetSnapshot(0, 0, 0), false))
        BrineroWidgetProvider.refresh(context)
        assertEquals("EGP 1,234.56", text(id, R.id.widget_total))
    }

    @Test
    fun eyeButtonHidesAndShowsEveryWidgetAndTheGateShowsThemAgain() {
        database()
        val id = home()
        // The work widget is created to show that the eye button masks it too.
        val work = widgets.createWidget(BrineroWorkWidgetProvider::class.java, R.layout.widget_brinero_work)
        click(id, R.id.widget_eye_button)
        assertEquals("••••••", text(id, R.id.widget_total))
        assertEquals("Show amounts", text(id, R.id.widget_eye_button))
        assertEquals("••••••", text(work, R.id.work_widget_net))
        click(id, R.id.widget_eye_button)
        assertEquals("EGP 1,000.00", text(id, R.id.widget_total))

        // Amounts are hidden again and the gate opened, and they stay masked until the biometric
        // check passes.
        click(id, R.id.widget_eye_button)
        Robolectric.buildActivity(AuthGateActivity::class.java, Intent(AuthGateActivity.ACTION_UNHIDE_WIDGET)).setup()
        assertEquals("••••••", text(id, R.id.widget_total))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("EGP 1,000.00", text(id, R.id.widget_total))
    }

    @Test
    fun accountCardsStepThroughTheTotalAndEachAccount() {
        database()
        val id = home()
        // The cards are the total followed by each account, with the dots showing the position out
        // of three. Next from the total gives Cash. Prev twice from Cash wraps past the total to
        // CIB.
        assertEquals("Total balance", text(id, R.id.widget_card_title))
        assertEquals("●○○", text(id, R.id.widget_card_dots))
        click(id, R.id.widget_card_next)
        assertEquals("Cash", text(id, R.id.widget_card_title))
        assertEquals("EGP 100.00", text(id, R.id.widget_total))
        // The color dot takes the account's #FF5722 as its text color with full alpha.
        assertEquals(0xFFFF5722.toInt(), view(id).findViewById<TextView>(R.id.widget_card_color_dot)!!.currentTextColor)
        assertEquals("○●○", text(id, R.id.widget_card_dots))
        click(id, R.id.widget_card_prev)
        click(id, R.id.widget_card_prev)
        assertEquals("CIB", text(id, R.id.widget_card_title))
        assertEquals("EGP 900.00", text(id, R.id.widget_total))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scheduledCardStepsThroughPendingTransfersAndMarksOverdue() {
        database()
        val now = System.currentTimeMillis()
        TestDb.open(context).use { db ->
            TestDb.scheduled(db, "Rent", 30_000, now - 2 * day)
            TestDb.scheduled(db, "Gym", 2_000, now + 2 * day)
        }
        val id = home()
        // The default layout, at the size the provider keys it to, holds the card and Up/Down in view.
        val shown = drawn(id, 180f, 300f)
        listOf(R.id.widget_sched_card, R.id.widget_sched_up, R.id.widget_sched_down).forEach { assertTrue(insideBounds(shown, it)) }
        // Each read lays the views out again, so it sees the provider's update after a click.
        fun text(viewId: Int) = drawn(id, 180f, 300f).findViewById<TextView>(viewId)!!.text.toString()
        assertEquals("1/2", text(R.id.widget_sched_index))
        assertEquals("EGP 300.00", text(R.id.widget_sched_amount))
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.widget_sched_overdue)!!.visibility)
        assertEquals(R.drawable.widget_sched_card_overdue_background,
            shadowOf(shown.findViewById<View>(R.id.widget_sched_card)!!.background).createdFromResId)
        // The click goes through the 180×300 layout, whose controls were just checked to be in
        // view.
        click(id, R.id.widget_sched_down, shown)
        assertEquals("2/2", text(R.id.widget_sched_index))
        assertEquals("EGP 20.00", text(R.id.widget_sched_amount))
        assertEquals(View.GONE, drawn(id, 180f, 300f).findViewById<View>(R.id.widget_sched_overdue)!!.visibility)
        click(id, R.id.widget_sched_up, drawn(id, 180f, 300f))
        assertEquals("1/2", text(R.id.widget_sched_index))
    }

    @Test
    fun widgetBroadcastsOpenTheAppThePlansOrTheVoiceScreen() {
        database()
        val id = home()
        // A tap on the root opens MainActivity. The two broadcasts are sent to onReceive directly,
        // one starting the app with "open-plans" and one starting the voice screen.
        click(id, R.id.widget_root)
        assertEquals(MainActivity::class.java.name, startedActivity().component!!.className)
        val provider = BrineroWidgetProvider()
        provider.onReceive(context, Intent(BrineroWidgetProvider.ACTION_OPEN_PLANS))
        assertEquals("open-plans", startedActivity().getStringExtra("brinero_action"))
        provider.onReceive(context, Intent(BrineroWidgetProvider.ACTION_VOICE_COMMAND))
        assertEquals(QuickVoiceActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test
    fun voiceAndWorkWidgets() {
        database()
        val voice = widgets.createWidget(BrineroVoiceWidgetProvider::class.java, R.layout.widget_brinero_voice)
        assertEquals("Voice", text(voice, R.id.widget_voice_widget_label))
        click(voice, R.id.widget_voice_button)
        assertEquals(QuickVoiceActivity::class.java.name, startedActivity().component!!.className)

        // The work widget reads its figures from these preference keys, in minor units, so 150_000
        // shows as EGP 1,500.00.
        context.getSharedPreferences(BrineroWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(BrineroWorkWidgetProvider.KEY_PROJECT_NAME, "Studio")
            .putLong(BrineroWorkWidgetProvider.KEY_NET_MINOR, 150_000)
            .putLong(BrineroWorkWidgetProvider.KEY_INCOME_MINOR, 200_000)
            .putLong(BrineroWorkWidgetProvider.KEY_EXPENSES_MINOR, 50_000)
            .putLong(BrineroWorkWidgetProvider.KEY_SNAPSHOT_AT, 1L)
            .commit()
        val work = widgets.createWidget(BrineroWorkWidgetProvider::class.java, R.layout.widget_brinero_work)
        assertEquals("Studio", text(work, R.id.work_widget_project))
        assertEquals("EGP 1,500.00", text(work, R.id.work_widget_net))
        assertEquals("EGP 500.00", text(work, R.id.work_widget_expenses))
        click(work, R.id.work_widget_root)
        assertEquals("open-work", startedActivity().getStringExtra("brinero_action"))
        // The record button opens MainActivity with the quick-record flag set, not an action
        // string.
        click(work, R.id.work_widget_record_button)
        val record = startedActivity()
        assertEquals(MainActivity::class.java.name, record.component!!.className)
        assertTrue(record.getBooleanExtra(BrineroWorkWidgetProvider.EXTRA_QUICK_RECORD, false))
    }

    @Test
    fun aFailureWhileBuildingTheViewsShowsTheFallback() {
        database()
        // A selected account id that is not a number makes building the views fail. The fallback
        // layout shows the brand and has no eye button.
        context.getSharedPreferences(BrineroWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(BrineroWidgetProvider.KEY_SELECTED_ACCOUNT_ID, "broken").commit()
        val id = home()
        assertEquals("Brinero", text(id, R.id.widget_brand))
        assertEquals(null, view(id).findViewById<View>(R.id.widget_eye_button))
    }

    @Test
    fun formattingRules() {
        // Amounts are in minor units. A negative sign comes before the currency. Arabic uses
        // Arabic separators and drops a zero fraction.
        assertEquals("EGP 1,234.56", BrineroWidgetFormat.formatMoney(123_456, false))
        assertEquals("-EGP 0.05", BrineroWidgetFormat.formatMoney(-5, false))
        assertEquals("١٬٢٣٤٫٥٦ ج.م", BrineroWidgetFormat.formatMoney(123_456, true))
        assertEquals("٥٠٠ ج.م", BrineroWidgetFormat.formatMoney(50_000, true))
        // GregorianCalendar months count from 0, so 2 is March.
        val march5 = java.util.GregorianCalendar(2024, 2, 5, 12, 0).timeInMillis
        assertEquals("5 Mar 2024", BrineroWidgetFormat.formatDate(march5))
        assertEquals("٠٥/٠٣/٢٠٢٤", BrineroWidgetFormat.formatDate(march5, arabic = true))
        // Names are shown in the display language when known, and an unknown bank name in Arabic
        // falls back to a generic bank label.
        assertEquals("Vodafone Cash", BrineroWidgetFormat.displayAccountName("فودافون كاش", "vodafone_cash", "en"))
        assertEquals("بنك المشرق", BrineroWidgetFormat.displayAccountName("Mashreq", "bank", "ar"))
        assertEquals("Banque Misr", BrineroWidgetFormat.displayAccountName("بنك مصر", "bank", "en"))
        assertEquals("حساب بنكي", BrineroWidgetFormat.displayAccountName("Account", "bank", "ar"))
        assertEquals("إيجار — Landlord", BrineroWidgetFormat.scheduledDetail(WidgetScheduledTransfer(description = "Rent", recipient = "Landlord"), true))
        // A three-digit color doubles each digit and is uppercased, so 0, a and 3 become 00, AA
        // and 33. Text that is not a color gives the default.
        assertEquals("#00AA33", BrineroWidgetFormat.normalizeAccountColor("#0a3"))
        assertEquals(BrineroWidgetFormat.DEFAULT_ACCOUNT_COLOR, BrineroWidgetFormat.normalizeAccountColor("red"))
    }
}
