/*
 * Keeps the support-reply notification state in private preferences and keeps the device's FCM
 * token registration on the backend in line with it. The caller-facing flags (opt-in, prompted,
 * configured, allowed) feed both state(), which reports them as JSON, and sync(), which registers
 * or deletes the token. Every sync runs under one shared mutex, so registrations never interleave.
 * postOnce deduplicates posted replies per recipient and id.
 */
package com.belmeren.now.commercial

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.belmeren.now.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Manages the support-reply notification channel, the user's opt-in and the FCM token registered for support replies. */
internal class AmnSupportNotifications(context: Context) {
	companion object {
		/**
		 * Shared by every instance: lock serializes sync, deliveryLock serializes postOnce, and
		 * worker's SupervisorJob keeps one failed refresh from cancelling others.
		 */
		private val lock = Mutex()
		private val deliveryLock = Any()
		private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	}

	private val context = context
	private val prefs = this.context.getSharedPreferences("amn_support_alerts", Context.MODE_PRIVATE)
	private val manager get() = context.getSystemService(NotificationManager::class.java)
	fun choose(wanted: Boolean) = prefs.edit { putBoolean("wanted", wanted) }
	/**
	 * Cancels only this channel's active notifications, using each one's tag and id so tagged
	 * notifications are matched.
	 */
	fun clearDelivered() = manager.activeNotifications
		.filter { it.notification.channelId == AMN_SUPPORT_CHANNEL }
		.forEach { manager.cancel(it.tag, it.id) }

	/**
	 * Below API 33 there is no runtime permission to check. A channel that does not exist yet
	 * gives null, which is not IMPORTANCE_NONE, so it still counts as allowed.
	 */
	val allowed get() = (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
		context, Manifest.permission.POST_NOTIFICATIONS
	) == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled() && manager.getNotificationChannel(AMN_SUPPORT_CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
	val configured get() = FirebaseApp.getApps(context).any { it.name == FirebaseApp.DEFAULT_APP_NAME }
	val prompted get() = prefs.getBoolean("prompted", false)
	val wanted get() = prefs.getBoolean("wanted", false)

	fun makeChannel() = manager.createNotificationChannel(NotificationChannel(
		AMN_SUPPORT_CHANNEL,
		amnLocalizedContext(context).getString(R.string.amn_support_channel_name),
		NotificationManager.IMPORTANCE_DEFAULT
	))

	fun markPrompted() = prefs.edit { putBoolean("prompted", true) }

	/**
	 * The key is marked delivered and committed before send runs. A duplicate call returns without
	 * sending, and a failed commit skips sending. If send throws, the previous list is written
	 * back synchronously and the error is rethrown, so a retry can post again.
	 */
	fun postOnce(recipient: String, id: Long, send: () -> Unit) = synchronized(deliveryLock) {
		val key = "$recipient/$id"
		val previous = prefs.getString("delivered", "").orEmpty()
		val delivered = previous.split(',').filter(String::isNotEmpty)
		if (key in delivered)
			return@synchronized
		// takeLast(255) plus the new key caps the list at 256 entries, dropping the oldest.
		if (!prefs.edit().putString("delivered", (delivered.takeLast(255) + key).joinToString(",")).commit())
			return@synchronized
		try {
			send()
		} catch (error: Exception) {
			prefs.edit(true) { putString("delivered", previous) }
			throw error
		}
	}

	/**
	 * Fire-and-forget: any failure inside sync is swallowed.
	 */
	fun refresh() {
		worker.launch {
			try {
				sync(PlayApi(context.applicationContext))
			} catch (_: Exception) {
			}
		}
	}

	fun refreshChannelName() {
		// Only recreates a channel that already exists; creating an existing channel updates its
		// name, so a locale change shows up without creating a channel the user never got.
		if (manager.getNotificationChannel(AMN_SUPPORT_CHANNEL) != null)
			makeChannel()
	}

	fun state() = JSONObject()
		.put("configured", configured)
		.put("allowed", allowed)
		.put("wanted", wanted)
		.put("prompted", prompted)
		.put("registered", !PlayStore(context).read().optString("amnSupportToken").isNullOrBlank())

	/**
	 * Does nothing without a session auth token.
	 */
	suspend fun sync(api: PlayApi, logout: Boolean = false) = withContext(Dispatchers.IO) {
		lock.withLock {
			val session = api.store.read()
			val token = session.optString("token")
			if (token.isNullOrBlank())
				return@withContext
			val old = session.optString("amnSupportToken")
			// Any missing condition unregisters the device instead of registering it.
			if (logout || !wanted || !allowed || !configured) {
				clearDelivered()
				// Auto-init stays on when rental notifications still need FCM, unless this is a
				// logout.
				if (configured && (logout || !AmnRentalNotifications(context).allowed))
					FirebaseMessaging.getInstance().isAutoInitEnabled = false
				if (old.isNullOrBlank())
					return@withContext
				api.request("support/devices", JSONObject().put("token", old), method = "DELETE")
				// amnSupportRecordToken writes only if the session still holds the same auth
				// token, so a session that changed during the request is left untouched.
				api.store.edit { amnSupportRecordToken(it, token, null) }
				return@withContext
			}
			makeChannel()
			FirebaseMessaging.getInstance().isAutoInitEnabled = true
			// Blocks up to 20 seconds; a timeout throws and nothing is recorded.
			val fresh = Tasks.await(FirebaseMessaging.getInstance().token, 20, TimeUnit.SECONDS)
			if (fresh == old)
				return@withContext
			// Registers the new token before deleting the old one, so the device is never left
			// with no registration.
			api.request("support/devices", JSONObject().put("token", fresh))
			if (old.isNotEmpty())
				api.request("support/devices", JSONObject().put("token", old), method = "DELETE")
			api.store.edit { amnSupportRecordToken(it, token, fresh) }
		}
	}
}
