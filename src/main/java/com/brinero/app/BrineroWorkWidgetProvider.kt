/*
 * Renders the Work home-screen widget from a snapshot of figures saved in the brinero_prefs
 * SharedPreferences under the KEY_ constants, where a positive KEY_SNAPSHOT_AT marks that a
 * snapshot exists. onUpdate, onAppWidgetOptionsChanged and refresh all send each widget id through
 * updateWidget. updateWidget wraps updateWidgetInternal and swaps in a branded fallback view when
 * rendering throws. updateWidgetInternal picks the LTR or RTL layout by language, fills labels,
 * money and the nearest-obligation card, and wires two taps into MainActivity: the whole widget
 * opens Work, and the record button opens quick record. The prefs file name and the
 * "brinero_action" extra key are the same strings LaunchActionPrefs uses.
 */
package com.brinero.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

/**
 * Work AppWidget. English uses an LTR layout; Arabic uses an RTL layout. A failed
 * update falls back to a simple branded RemoteViews, so one broken instance
 * cannot blank the rest.
 */
class BrineroWorkWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Options change when the widget is resized; the widget is simply re-rendered, since every
        // render builds a complete RemoteViews.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        private const val TAG = "BrineroWorkWidget"

        const val EXTRA_OPEN_PROFILE = "open_profile"
        const val EXTRA_OPEN_MODULE = "open_module"
        const val EXTRA_QUICK_RECORD = "quick_record"

        const val PROFILE_WORK = "work"
        const val MODULE_RECORD = "record"

        const val ACTION_OPEN_WORK = "com.brinero.app.action.OPEN_WORK"
        const val ACTION_OPEN_WORK_RECORD = "com.brinero.app.action.OPEN_WORK_RECORD"

        const val LAUNCH_ACTION_OPEN_WORK = "open-work"
        const val LAUNCH_ACTION_OPEN_WORK_RECORD = "open-work-record"

        private const val REQ_OPEN_WORK = 4201
        private const val REQ_OPEN_WORK_RECORD = 4202

        /**
         * Snapshot preference keys; amounts are stored as Long minor units and passed unchanged to
         * BrineroWidgetFormat.formatMoney.
         */
        const val KEY_PROJECT_NAME = "work_widget_project_name"
        const val KEY_NET_MINOR = "work_widget_net_minor"
        const val KEY_INCOME_MINOR = "work_widget_income_minor"
        const val KEY_EXPENSES_MINOR = "work_widget_expenses_minor"
        const val KEY_NEXT_LABEL = "work_widget_next_label"
        const val KEY_NEXT_AMOUNT_MINOR = "work_widget_next_amount_minor"
        const val KEY_NEXT_DUE_MILLIS = "work_widget_next_due_millis"
        const val KEY_SNAPSHOT_AT = "work_widget_snapshot_at"

        fun refresh(context: Context) {
            try {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, BrineroWorkWidgetProvider::class.java))
                for (id in ids) updateWidget(context, manager, id)
            } catch (error: Exception) {
                Log.w(TAG, "Work widget refresh failed", error)
            }
        }

        /**
         * Each id is rendered in its own try, so a failing instance gets the fallback while the
         * others still get the full view. The fallback keeps the tap into Work, and a failure of
         * the fallback itself is only logged.
         */
        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            try {
                updateWidgetInternal(context, appWidgetManager, appWidgetId)
            } catch (error: Exception) {
                Log.w(TAG, "Work widget update failed; using fallback", error)
                try {
                    val fallback = RemoteViews(context.packageName, R.layout.widget_brinero_fallback)
                    fallback.setTextViewText(
                        R.id.widget_brand,
                        if (BrineroWidgetProvider.resolveLanguage(context) == "ar") "فلوسي — الشغل" else "Brinero Work"
                    )
                    fallback.setOnClickPendingIntent(R.id.widget_root, openWorkPendingIntent(context))
                    appWidgetManager.updateAppWidget(appWidgetId, fallback)
                } catch (fallbackError: Exception) {
                    Log.w(TAG, "Work widget fallback also failed", fallbackError)
                }
            }
        }

        private fun updateWidgetInternal(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val isArabic = BrineroWidgetProvider.resolveLanguage(context) == "ar"
            val hideAmounts = BrineroWidgetProvider.isHideAmounts(context)
            val prefs = context.getSharedPreferences("brinero_prefs", Context.MODE_PRIVATE)
            // With no snapshot, the amounts show a dash and the obligation card asks the user to
            // open the app.
            val hasSnapshot = prefs.getLong(KEY_SNAPSHOT_AT, 0L) > 0L

            val views = RemoteViews(
                context.packageName,
                if (isArabic) R.layout.widget_brinero_work_rtl else R.layout.widget_brinero_work
            )

            // A null, empty or whitespace-only saved project name falls back to the app name in
            // the current language.
            val project = prefs.getString(KEY_PROJECT_NAME, null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (isArabic) "فلوسي" else "Brinero"
            views.setTextViewText(R.id.work_widget_project, project)
            views.setTextViewText(R.id.work_widget_badge, if (isArabic) "الشغل" else "Work")
            views.setContentDescription(R.id.work_widget_logo, if (isArabic) "فلوسي" else "Brinero")

            views.setTextViewText(
                R.id.work_widget_net_label,
                if (isArabic) "صافي ربح الشهر" else "Net profit this month"
            )
            views.setTextViewText(
                R.id.work_widget_income_label,
                if (isArabic) "الدخل" else "Income"
            )
            views.setTextViewText(
                R.id.work_widget_expenses_label,
                if (isArabic) "المصروفات" else "Expenses"
            )

            // Order matters: hiding wins over a missing snapshot, so hasSnapshot false with
            // hideAmounts true gives "••••••", not "—".
            fun money(minor: Long): String = when {
                hideAmounts -> "••••••"
                !hasSnapshot -> "—"
                else -> BrineroWidgetFormat.formatMoney(minor, isArabic)
            }

            views.setTextViewText(R.id.work_widget_net, money(prefs.getLong(KEY_NET_MINOR, 0L)))
            views.setTextViewText(R.id.work_widget_income, money(prefs.getLong(KEY_INCOME_MINOR, 0L)))
            views.setTextViewText(R.id.work_widget_expenses, money(prefs.getLong(KEY_EXPENSES_MINOR, 0L)))

            views.setTextViewText(
                R.id.work_widget_next_title,
                if (isArabic) "أقرب التزام" else "Nearest obligation"
            )
            views.setTextViewText(
                R.id.work_widget_next_overdue,
                if (isArabic) "متأخر" else "Overdue"
            )

            val nextLabel = prefs.getString(KEY_NEXT_LABEL, null)?.trim()?.takeIf { it.isNotEmpty() }
            // contains() is used so a stored amount of 0 still counts as present, while a due time
            // of 0 or less is treated as absent.
            val nextAmount = if (prefs.contains(KEY_NEXT_AMOUNT_MINOR)) prefs.getLong(KEY_NEXT_AMOUNT_MINOR, 0L) else null
            val nextDueMillis = prefs.getLong(KEY_NEXT_DUE_MILLIS, 0L).takeIf { it > 0L }
            // Example: snapshot present, label blank, no amount key and due 0 gives hasNext false,
            // so the card says there are no upcoming obligations.
            val hasNext = hasSnapshot && (nextLabel != null || nextAmount != null || nextDueMillis != null)
            // Overdue is judged against the clock at render time, so the badge, card background
            // and date colour only change when the widget is rendered again.
            val overdue = hasNext && nextDueMillis != null && nextDueMillis < System.currentTimeMillis()

            views.setViewVisibility(R.id.work_widget_next_overdue, if (overdue) View.VISIBLE else View.GONE)
            views.setInt(
                R.id.work_widget_next_card,
                "setBackgroundResource",
                if (overdue) R.drawable.widget_sched_card_overdue_background
                else R.drawable.widget_sched_card_background
            )

            // Branches are checked in order, so the missing-snapshot and empty-card messages show
            // even when amounts are hidden; with data present and hideAmounts on, the label itself
            // is masked too. Example: snapshot present, no label, amount 1500 gives the generic
            // "Obligation" text.
            views.setTextViewText(
                R.id.work_widget_next_label,
                when {
                    !hasSnapshot -> if (isArabic) "افتح فلوسي لتحميل البيانات" else "Open Brinero to load data"
                    !hasNext -> if (isArabic) "لا توجد التزامات قادمة" else "No upcoming obligations"
                    hideAmounts -> "••••••"
                    nextLabel != null -> nextLabel
                    else -> if (isArabic) "التزام" else "Obligation"
                }
            )
            // Empty and hidden when the card has no content; with content but no stored amount it
            // shows a dash, e.g. when only a label and a due time exist.
            views.setTextViewText(
                R.id.work_widget_next_amount,
                when {
                    !hasNext -> ""
                    hideAmounts -> "••••••"
                    nextAmount != null -> BrineroWidgetFormat.formatMoney(nextAmount, isArabic)
                    else -> "—"
                }
            )
            views.setViewVisibility(R.id.work_widget_next_amount, if (hasNext) View.VISIBLE else View.GONE)
            // The date text is built whenever a due time exists, but it stays visible only when
            // hasNext holds, so a due time without a snapshot never shows; hideAmounts does not
            // mask the date.
            views.setTextViewText(
                R.id.work_widget_next_date,
                nextDueMillis?.let {
                    val date = BrineroWidgetFormat.formatDate(it, isArabic)
                    if (isArabic) "الاستحقاق $date" else "Due $date"
                } ?: ""
            )
            views.setViewVisibility(
                R.id.work_widget_next_date,
                if (hasNext && nextDueMillis != null) View.VISIBLE else View.GONE
            )
            // The date colour switches together with the card background so an overdue date stands
            // out.
            views.setTextColor(
                R.id.work_widget_next_date,
                if (overdue) 0xFFFFB3B3.toInt() else 0xFFE0F7FA.toInt()
            )

            views.setTextViewText(
                R.id.work_widget_record_button,
                if (isArabic) "+ تسجيل سريع" else "+ Quick record"
            )
            views.setContentDescription(
                R.id.work_widget_record_button,
                if (isArabic) "تسجيل سريع في الشغل" else "Quick record in Work"
            )
            views.setContentDescription(
                R.id.work_widget_root,
                if (isArabic) "افتح فلوسي — الشغل" else "Open Brinero Work"
            )

            // Both PendingIntents are rebuilt on every render. Their distinct request codes,
            // actions and data URIs keep the system from merging them, because PendingIntent
            // matching ignores extras.
            views.setOnClickPendingIntent(R.id.work_widget_root, openWorkPendingIntent(context))
            views.setOnClickPendingIntent(R.id.work_widget_record_button, quickRecordPendingIntent(context))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun openWorkPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                action = ACTION_OPEN_WORK
                // NEW_TASK is required when starting an activity from a non-activity context;
                // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity
                // instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                data = Uri.parse("brinero-widget://work")
                putExtra(EXTRA_OPEN_PROFILE, PROFILE_WORK)
                putExtra("brinero_action", LAUNCH_ACTION_OPEN_WORK)
            }
            return PendingIntent.getActivity(
                context,
                REQ_OPEN_WORK,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun quickRecordPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                action = ACTION_OPEN_WORK_RECORD
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                data = Uri.parse("brinero-widget://work-record")
                putExtra(EXTRA_OPEN_PROFILE, PROFILE_WORK)
                putExtra(EXTRA_OPEN_MODULE, MODULE_RECORD)
                // Besides the Work profile, this intent names the record module and sets the
                // quick-record flag, which is what sets its extras apart from the plain open
                // intent.
                putExtra(EXTRA_QUICK_RECORD, true)
                putExtra("brinero_action", LAUNCH_ACTION_OPEN_WORK_RECORD)
            }
            return PendingIntent.getActivity(
                context,
                REQ_OPEN_WORK_RECORD,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
