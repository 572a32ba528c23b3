/*
 * Builds and posts every local notification the app shows: balance alerts (masked or plain),
 * transfer reminders, bank-message prompts and a test alert. Each post method first calls
 * ensureChannels, then builds through headsUpBuilder or its own builder, and posts through
 * NotificationManager under a fixed or derived id. Posting again under the same id replaces the
 * notification already shown. A masked balance alert carries the real amount in a broadcast to
 * ShowBalanceReceiver. The language and money formatting are read from BrineroDb and
 * BrineroWidgetFormat on every call, so text follows the current setting.
 */
package com.brinero.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Local notifications for Brinero.
 *
 * Channel IDs are versioned; the older unversioned channels are deleted when
 * the current ones are created.
 */
object BrineroNotifications {

  /**
   * Channel ids stay fixed once created, because the system keeps the user's sound and importance
   * choices per id.
   */
  const val CHANNEL_TRANSACTIONS = "brinero_transactions_v2"
  const val CHANNEL_REMINDERS    = "brinero_reminders_v2"
  const val CHANNEL_BANK_MESSAGES = "brinero_bank_messages_v2"

  /**
   * Fixed ids, so a second post of the same kind replaces the first instead of stacking.
   */
  const val TRANSACTION_NOTIFICATION_ID = 1001
  const val BALANCE_NOTIFICATION_ID = 1002
  const val PERIODIC_BALANCE_NOTIFICATION_ID = 1003
  /**
   * Base ids: per-item notifications add an offset derived from the row or transfer id to these.
   */
  const val BANK_MESSAGE_NOTIFICATION_BASE_ID = 2000
  // Past the bank message ids (2000 to 11999), so a reminder never takes a bank message's id.
  const val REMINDER_NOTIFICATION_BASE_ID = 12_000
  const val TEST_NOTIFICATION_ID = 1004

  /**
   * Intent action and extra keys shared with ShowBalanceReceiver and with the intents built here.
   */
  const val ACTION_SHOW_BALANCE = "com.brinero.app.action.SHOW_BALANCE"
  const val EXTRA_BALANCE_MINOR = "balanceMinor"
  const val EXTRA_NOTIFICATION_ID = "notificationId"
  const val EXTRA_LABEL = "label"
  const val EXTRA_MESSAGE_ID = "messageId"
  const val EXTRA_TRANSFER_ID = "transferId"
  const val EXTRA_AMOUNT_MINOR = "amountMinor"
  const val EXTRA_ACCOUNT_LABEL = "accountLabel"

  private const val TURQUOISE = 0xFF00A8B5.toInt()
  private val LEGACY_CHANNELS = listOf(
    "brinero_transactions",
    "brinero_reminders",
    "brinero_bank_messages",
  )
  /**
   * Standard Android pattern in milliseconds: no initial delay, buzz 200, pause 100, buzz 200.
   */
  private val VIBRATION_PATTERN = longArrayOf(0, 200, 100, 200)

  fun formatEgp(balanceMinor: Long) = BrineroWidgetFormat.formatEgp(balanceMinor)

  private fun isArabic(context: Context) = BrineroDb.language(context) == "ar"

  private fun money(context: Context, balanceMinor: Long) =
    BrineroWidgetFormat.formatMoney(balanceMinor, isArabic(context))

  private fun showBalanceLabel(context: Context) =
    if (isArabic(context)) "إظهار الرصيد" else "Show balance"

  private fun balanceBody(
    context: Context,
    balanceMinor: Long?,
    accountLabel: String?,
    newBalance: Boolean = false,
  ): String {
    // The order of the when branches decides the text. A non-blank account label wins over
    // newBalance, so label "Cash" with newBalance=true gives "Cash balance: …". A null balance is
    // replaced by bullets, which gives the masked body.
    val arabic = isArabic(context)
    val amount = balanceMinor?.let { money(context, it) } ?: "••••••"
    return when {
      !accountLabel.isNullOrBlank() && arabic -> "رصيد $accountLabel: $amount"
      !accountLabel.isNullOrBlank() -> "$accountLabel balance: $amount"
      newBalance && arabic -> "الرصيد الجديد: $amount"
      newBalance -> "New balance: $amount"
      arabic -> "الرصيد: $amount"
      else -> "Balance: $amount"
    }
  }

  private fun showBalancePendingIntent(
    context: Context,
    balanceMinor: Long,
    notificationId: Int,
    title: String?,
    accountLabel: String?,
  ): PendingIntent {
    // The optional extras are added only when non-blank, so the receiver sees them absent rather
    // than empty.
    val intent = Intent(context, ShowBalanceReceiver::class.java).apply {
      action = ACTION_SHOW_BALANCE
      putExtra(EXTRA_BALANCE_MINOR, balanceMinor)
      putExtra(EXTRA_NOTIFICATION_ID, notificationId)
      if (!title.isNullOrBlank()) putExtra(EXTRA_LABEL, title)
      if (!accountLabel.isNullOrBlank()) putExtra(EXTRA_ACCOUNT_LABEL, accountLabel)
    }
    // notificationId is the request code, so each notification gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT overwrites the extras of an earlier one with the same code, so the
    // stored balance is always the latest.
    return PendingIntent.getBroadcast(
      context,
      notificationId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  fun ensureChannels(context: Context) {
    // Channels exist only from Android O. Earlier versions use the priority and defaults set on
    // each builder instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Creating a channel that already exists does not reset its settings, so this can run before
    // every post.
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val alerts = headsUpChannel(
      CHANNEL_TRANSACTIONS,
      "Balance alerts",
      "Balance, after-transaction and test alerts",
    )
    val reminders = headsUpChannel(
      CHANNEL_REMINDERS,
      "Transfer reminders",
      "Reminders for scheduled transfers",
    )
    // Bank messages use default importance, so unlike the two channels above they do not pop up as
    // heads-up alerts.
    val bankMessages = NotificationChannel(
      CHANNEL_BANK_MESSAGES,
      "Bank messages",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "Bank or wallet messages waiting for review"
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }

    listOf(alerts, reminders, bankMessages).forEach { nm.createNotificationChannel(it) }

    // Remove the legacy channel IDs so users only see the current channels.
    LEGACY_CHANNELS.forEach { legacy ->
      try {
        // Each deletion is wrapped separately, so an exception for one legacy id does not stop the
        // others.
        nm.deleteNotificationChannel(legacy)
      } catch (_: Exception) {
      }
    }
  }

  private fun headsUpChannel(id: String, name: String, desc: String): NotificationChannel {
    // High importance is what lets these channels show heads-up. The light, vibration and sound
    // set here apply only when the channel is first created.
    return NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
      description = desc
      lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      enableLights(true)
      lightColor = TURQUOISE
      enableVibration(true)
      vibrationPattern = VIBRATION_PATTERN
      setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      setShowBadge(true)
    }
  }

  fun areNotificationsEnabled(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled()

  /**
   * Returns HIGH below O, where no channels exist. Otherwise it creates the channels first and
   * reports the importance the user has set, or NONE if the channel is missing.
   */
  fun channelImportance(context: Context, channelId: String): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return NotificationManager.IMPORTANCE_HIGH
    }
    ensureChannels(context)
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.getNotificationChannel(channelId)?.importance
      ?: NotificationManager.IMPORTANCE_NONE
  }

  fun headsUpEnabled(context: Context): Boolean {
    if (!areNotificationsEnabled(context)) return false
    // Both heads-up channels must still be at HIGH. Lowering either one in system settings makes
    // this false.
    return channelImportance(context, CHANNEL_TRANSACTIONS) >= NotificationManager.IMPORTANCE_HIGH &&
      channelImportance(context, CHANNEL_REMINDERS) >= NotificationManager.IMPORTANCE_HIGH
  }

  /**
   * Returns a key for the first unmet requirement, checked in order, or null when nothing is
   * needed.
   */
  fun guidance(context: Context): String? =
    when {
      !areNotificationsEnabled(context) -> "enable_notifications_in_settings"
      !headsUpEnabled(context) -> "set_brinero_channels_to_high_importance"
      else -> null
    }

  private fun headsUpBuilder(
    context: Context,
    channelId: String,
    category: String,
    title: String,
  ): NotificationCompat.Builder {
    // This stripped-down copy is what shows on a secure lock screen in place of the private title
    // and text.
    val public = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setColor(TURQUOISE)
      .setContentTitle("Brinero")
      .setContentText("You have a Brinero alert")
      .build()
    // Priority, defaults and vibrate only take effect below O. On newer versions the channel
    // settings decide. Auto-cancel dismisses the notification when tapped.
    return NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setColor(TURQUOISE)
      .setContentTitle(title)
      .setCategory(category)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(public)
      .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
      .setVibrate(VIBRATION_PATTERN)
      .setAutoCancel(true)
      .setShowWhen(true)
      .setWhen(System.currentTimeMillis())
  }

  fun launchAppIntent(context: Context, action: String?): Intent =
    Intent(context, MainActivity::class.java).apply {
      // CLEAR_TOP with SINGLE_TOP reuses an already-running MainActivity instead of stacking a new
      // one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      if (action != null) putExtra("brinero_action", action)
    }

  /**
   * requestCode should differ per notification; otherwise FLAG_UPDATE_CURRENT makes notifications
   * share one intent and its latest extras.
   */
  fun launchAppPendingIntent(context: Context, action: String?, requestCode: Int): PendingIntent {
    val intent = launchAppIntent(context, action)
    return PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  fun postTransactionNotification(
    context: Context,
    balanceMinor: Long,
    hidden: Boolean,
    notificationId: Int = TRANSACTION_NOTIFICATION_ID,
  ) {
    ensureChannels(context)
    val title = if (isArabic(context)) "فلوسي — تم حفظ المعاملة" else "Brinero — transaction saved"
    // When hidden, the balance passed to balanceBody is null, so the text is masked. The real
    // amount goes only into the action's broadcast below.
    val builder = headsUpBuilder(context, CHANNEL_TRANSACTIONS, NotificationCompat.CATEGORY_STATUS, title)
      .setContentText(balanceBody(context, balanceMinor.takeUnless { hidden }, null, true))
      .setContentIntent(launchAppPendingIntent(context, null, notificationId))
    if (hidden) {
      builder.addAction(
        android.R.drawable.ic_menu_view,
        showBalanceLabel(context),
        showBalancePendingIntent(context, balanceMinor, notificationId, title, null),
      )
    }
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(notificationId, builder.build())
  }

  fun postVisibleBalanceNotification(
    context: Context,
    balanceMinor: Long,
    accountLabel: String? = null,
  ) {
    ensureChannels(context)
    val arabic = isArabic(context)
    val title =
      if (accountLabel.isNullOrBlank()) {
        if (arabic) "رصيدك في فلوسي" else "Your Brinero balance"
      } else if (arabic) {
        "رصيد $accountLabel"
      } else {
        "$accountLabel balance"
      }
    // takeUnless turns the labelled body into null when there is no label, so the elvis branch
    // shows the total balance instead.
    val body = balanceBody(context, balanceMinor, accountLabel, newBalance = false)
      .takeUnless { accountLabel.isNullOrBlank() }
      ?: if (arabic) "الرصيد الإجمالي: ${money(context, balanceMinor)}" else "Total balance: ${money(context, balanceMinor)}"
    val builder = headsUpBuilder(context, CHANNEL_TRANSACTIONS, NotificationCompat.CATEGORY_STATUS, title)
      .setContentText(body)
      .setContentIntent(launchAppPendingIntent(context, null, BALANCE_NOTIFICATION_ID))
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(BALANCE_NOTIFICATION_ID, builder.build())
  }

  fun postReminderNotification(context: Context, transferId: Int, label: String, amountMinor: Long) {
    ensureChannels(context)
    // Worked number: transferId 12345 gives 12000 + 2345 = 14345. The same value is used as the
    // PendingIntent request code.
    val key = REMINDER_NOTIFICATION_BASE_ID + (transferId % 10_000)
    val builder = headsUpBuilder(context, CHANNEL_REMINDERS, NotificationCompat.CATEGORY_REMINDER, "Transfer due")
      .setContentText("${formatEgp(amountMinor)} — $label")
      .setContentIntent(launchAppPendingIntent(context, "open-scheduled", key))
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(key, builder.build())
  }

  /**
   * Bank or wallet message notification. Tapping opens Brinero with the
   * review action for this stored message.
   */
  fun postBankMessageNotification(context: Context, messageRowId: Long, snippet: String) {
    ensureChannels(context)
    // Worked number: row 42 gives id 2042, and row 10042 gives the same id 2042.
    val notificationId = BANK_MESSAGE_NOTIFICATION_BASE_ID + ((messageRowId % 10_000).toInt())
    // The action and row id are written to LaunchActionPrefs before posting, separately from the
    // extras on the tap intent.
    LaunchActionPrefs.write(
      context,
      "review-bank-message",
      messageRowId,
    )
    val openIntent = launchAppIntent(context, "review-bank-message").apply {
      putExtra(EXTRA_MESSAGE_ID, messageRowId)
    }

    val openPi = PendingIntent.getActivity(
      context,
      notificationId,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val arabic = isArabic(context)
    val contentTitle = if (arabic) "رسالة بنك جديدة — اضغط للمراجعة" else "New bank message — tap to review"
    // A blank snippet falls back to a short prompt for the collapsed text. The expanded
    // BigTextStyle still uses the raw snippet.
    val contentText = snippet.ifBlank {
      if (arabic) "اضغط للمراجعة" else "Tap to review"
    }
    val publicVersion = NotificationCompat.Builder(context, CHANNEL_BANK_MESSAGES)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setColor(TURQUOISE)
      .setContentTitle("Brinero")
      .setContentText(if (arabic) "رسالة بنك جديدة — اضغط للمراجعة" else "New bank message — tap to review")
      .build()

    // Built without headsUpBuilder, so no high priority, sound defaults or custom vibration are
    // set here.
    val builder = NotificationCompat.Builder(context, CHANNEL_BANK_MESSAGES)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setColor(TURQUOISE)
      .setContentTitle(contentTitle)
      .setContentText(contentText)
      .setStyle(NotificationCompat.BigTextStyle().bigText(snippet))
      .setContentIntent(openPi)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(publicVersion)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)

    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(notificationId, builder.build())
  }

  fun postMaskedBalanceNotification(
    context: Context,
    balanceMinor: Long,
    notificationId: Int,
    title: String,
    accountLabel: String? = null,
  ) {
    ensureChannels(context)
    // The body is always masked here. The real amount travels only in the Show balance action,
    // together with the title and label so the receiver can rebuild the text.
    val builder = headsUpBuilder(context, CHANNEL_TRANSACTIONS, NotificationCompat.CATEGORY_STATUS, title)
      .setContentText(balanceBody(context, null, accountLabel, newBalance = false))
      .setContentIntent(launchAppPendingIntent(context, null, notificationId))
    builder.addAction(
      android.R.drawable.ic_menu_view,
      showBalanceLabel(context),
      showBalancePendingIntent(context, balanceMinor, notificationId, title, accountLabel),
    )
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(notificationId, builder.build())
  }

  fun postRevealedBalanceNotification(
    context: Context,
    balanceMinor: Long,
    notificationId: Int,
    title: String?,
    accountLabel: String? = null,
  ) {
    ensureChannels(context)
    val arabic = isArabic(context)
    // A null or blank title falls back to the generic balance title for the current language.
    val resolvedTitle =
      title?.takeUnless { it.isBlank() } ?: if (arabic) "رصيدك في فلوسي" else "Your Brinero balance"
    val builder = headsUpBuilder(context, CHANNEL_TRANSACTIONS, NotificationCompat.CATEGORY_STATUS, resolvedTitle)
      .setContentText(balanceBody(context, balanceMinor, accountLabel, newBalance = false))
      .setContentIntent(launchAppPendingIntent(context, null, notificationId))
      .setOnlyAlertOnce(true)
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(notificationId, builder.build())
  }

  fun postTestNotification(context: Context) {
    ensureChannels(context)
    // The fixed id means repeated tests replace one another instead of piling up.
    val builder = headsUpBuilder(context, CHANNEL_TRANSACTIONS, NotificationCompat.CATEGORY_STATUS, "Brinero")
      .setContentText("Test notification — notifications are working")
      .setContentIntent(launchAppPendingIntent(context, null, TEST_NOTIFICATION_ID))
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.notify(TEST_NOTIFICATION_ID, builder.build())
  }
}
