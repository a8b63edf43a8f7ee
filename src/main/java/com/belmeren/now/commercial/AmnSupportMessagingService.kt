/*
 * Routes incoming push messages: rental reminders go to a background job. A support reply needs a
 * valid ticket id, a recipient id and a positive reply id, and must match the stored user. Only
 * then is the inbox signalled and, if allowed, a notification shown. A token change refreshes both
 * support and rental registrations.
 */
package com.belmeren.now.commercial

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belmeren.now.R

internal class AmnSupportMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] == "rental_reminder") {
            // An unparseable reminder is dropped, and the return still keeps it out of the support
            // path.
            AmnRentalReminder.read(message.data::get)?.let {
                AmnRentalReminderJob.enqueue(this, it)
            }
            return
        }
        val ticketId = amnSupportTicketId(message.data["type"], message.data["ticketId"]) ?: return
        val userId = message.data["recipientUserId"] ?: return
        val messageId = message.data["replyId"]?.toLongOrNull()?.takeIf { it > 0L } ?: return
        val notifications = AmnSupportNotifications(this)
        if (!amnSupportRecipientMatches(PlayStore(this).read(), userId)) return
        // The inbox signal is posted even when notifications are off or disallowed, so open
        // screens still update.
        amnSupportInboxChanged.postValue(userId)
        if (!notifications.wanted || !notifications.allowed) return
        notifications.makeChannel()
        val intent = Intent(this, PlayActivity::class.java).apply {
            action = "com.belmeren.now.SUPPORT_REPLY"
            putExtra("type", "support_reply")
            putExtra("ticketId", ticketId.toString())
            putExtra("recipientUserId", userId)
            data = Uri.parse("rentcloudnow://play/support/$ticketId")
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The data URI differs per ticket, so each ticket gets its own PendingIntent despite
        // request code 0. FLAG_UPDATE_CURRENT refreshes the extras for the same ticket.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = amnLocalizedContext(this)
        val notification = NotificationCompat.Builder(this, AMN_SUPPORT_CHANNEL)
            .setSmallIcon(R.drawable.amn_support_notification)
            .setContentTitle(text.getString(R.string.amn_support_notification_title))
            .setContentText(text.getString(R.string.amn_support_notification_body))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        notifications.postOnce(userId, messageId) {
            // The tag is per ticket and the id is fixed, so a newer reply replaces the earlier
            // notification for that ticket.
            getSystemService(NotificationManager::class.java)
                .notify("support-$ticketId", 1, notification)
        }
    }

    override fun onNewToken(token: String) {
        val appContext = applicationContext
        AmnSupportNotifications(appContext).refresh()
        AmnRentalNotifications(appContext).refresh()
    }
}
