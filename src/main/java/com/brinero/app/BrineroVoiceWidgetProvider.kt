/*
 * Renders the voice home-screen widget. Every placed instance, whether reached through the
 * system's onUpdate or through refresh, goes through updateWidget. That method builds a fresh
 * RemoteViews from the language and premium state read at that moment and pushes it with
 * updateAppWidget. Only the texts change with those two inputs; the tap target is always the same
 * PendingIntent to QuickVoiceActivity.
 */
package com.brinero.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews

/**
 * Voice app widget: a mic button that opens QuickVoiceActivity. Labels are shown
 * in Arabic or English by the widget's language; users without Premium see a
 * Premium label instead of the voice label.
 */
class BrineroVoiceWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(context, appWidgetManager, id)
    }

    companion object {
        private const val TAG = "BrineroVoiceWidget"
        /**
         * Fixed request code for the voice PendingIntent; with FLAG_UPDATE_CURRENT each render
         * reuses and updates the same pending entry instead of creating one per widget.
         */
        private const val REQ_VOICE = 4107

        /** Re-render every placed voice widget. */
        fun refresh(context: Context) {
            // Any failure while looking up the widget ids or rendering them is logged and
            // swallowed, so callers never see it thrown.
            try {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, BrineroVoiceWidgetProvider::class.java))
                for (id in ids) updateWidget(context, manager, id)
            } catch (e: Exception) {
                Log.w(TAG, "Voice widget refresh failed", e)
            }
        }

        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_brinero_voice)
            val lang = BrineroWidgetProvider.resolveLanguage(context)
            val premium = EntitlementStore.isPremium(context)

            // Premium state is checked before language, so a user without Premium sees the Premium
            // label in either language.
            val label = when {
                !premium -> if (lang == "ar") "بريميوم" else "Premium"
                else -> if (lang == "ar") "أمر صوتي" else "Voice"
            }
            val desc = when {
                !premium -> if (lang == "ar") "الصوت ضمن بريميوم — افتح الخطط" else "Voice is Premium — open Plans"
                else -> if (lang == "ar") "أمر صوتي" else "Voice command"
            }
            views.setTextViewText(R.id.widget_voice_widget_label, label)
            // The same description goes on root, button and icon so accessibility services
            // announce it whichever view gets focus.
            views.setContentDescription(R.id.widget_voice_root, desc)
            views.setContentDescription(R.id.widget_voice_button, desc)
            views.setContentDescription(R.id.widget_voice_icon, desc)

            val openVoice = Intent(context, QuickVoiceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("brinero-widget://QuickVoiceActivity")
            }
            val pending = PendingIntent.getActivity(
                context, REQ_VOICE, openVoice,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_voice_root, pending)
            views.setOnClickPendingIntent(R.id.widget_voice_button, pending)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
