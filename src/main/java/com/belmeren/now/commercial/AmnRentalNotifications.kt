/*
 * Shows one rental reminder notification per recipient and session, and keeps this device's push
 * token registered with the account service. deliver checks notification permission, the stored
 * session, the signed-in user and the time left, then hands off to postOnce, which builds and
 * posts the alert under a lock. A preference keyed by recipient records which sessionId was last
 * posted, so repeats are skipped. sync and syncToken share one mutex: they fetch the current push
 * token, register it, delete the old one, and save the new one only if the same sign-in token is
 * still stored.
 */
package com.belmeren.now.commercial

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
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
import org.json.JSONException
import org.json.JSONObject

class AmnRentalNotifications(val context: Context) {
    private val prefs = context.getSharedPreferences("amn_rental_alerts", Context.MODE_PRIVATE);
    private val manager get() = context.getSystemService(NotificationManager::class.java);

    val allowed: Boolean
        get() {
            // On API 33 and above the runtime POST_NOTIFICATIONS grant is required; below that
            // only the app-level and channel-level settings are checked.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
            // A channel that has not been created yet gives null importance, which counts as
            // allowed.
            return manager.getNotificationChannel(Channel)?.importance != NotificationManager.IMPORTANCE_NONE
        }

    val prompted get() = prefs.getBoolean("prompted", false);

    /**
     * Creating the channel again with the same id updates its localized name, so calling this
     * after a language change relabels it.
     */
    fun makeChannel(lang: String = amnSavedLanguage(context)) {
        val text = amnLocalizedContext(context, lang);
        manager.createNotificationChannel(
            NotificationChannel(Channel, text.getString(R.string.amn_rental_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
    fun markPrompted() = prefs.edit().putBoolean("prompted", true).apply();
    /**
     * Only notifications on this channel are touched; with keep null every tagged reminder is
     * cancelled.
     */
    fun clearExcept(keep: String? = null) = manager.activeNotifications
        .filter { it.notification.channelId == Channel && it.tag != keep }
        .forEach { manager.cancel(it.tag, it.id) };

    suspend fun deliver(rental: AmnRentalReminder) {
        val api = PlayApi(context);
        val session = api.store.read();
        // Local checks come first, so no network request is made when notifications are off, the
        // stored session belongs to someone else, or this session was already posted.
        if (!allowed || !amnSupportRecipientMatches(session, rental.recipient) || delivered(rental)) return;
        val token = session.getString("token");
        val user = api.accountRequest("auth/me", token).optJSONObject("user") ?: return;
        // The server's user id is compared as a string with the recipient, in case the account
        // changed after the local check.
        if (user.optString("id") != rental.recipient) return;
        val lang = user.amnLanguagePolicy().resolve(context, user.getLong("id"));
        // A null from validate, for example when the sign-in token changed meanwhile, ends
        // delivery silently.
        val remaining = validate(api, rental, token) ?: return;
        api.store.whileSignedIn(token) {
            // allowed is checked again because permission may have been revoked during the network
            // calls.
            if (allowed) postOnce(rental, lang, remaining);
        }
    }

    internal fun postOnce(rental: AmnRentalReminder, lang: String, remaining: Long) {
        // The lock object lives in the companion, so posting is serialized across all instances
        // and two concurrent deliveries of one rental cannot both pass the delivered check.
        synchronized(delivery) {
            if (delivered(rental)) return;
            val text = amnLocalizedContext(context, lang);
            makeChannel(lang);
            val notification = NotificationCompat.Builder(context, Channel)
                .setSmallIcon(R.drawable.amn_support_notification)
                .setContentTitle(text.getString(R.string.amn_rental_reminder_title))
                .setContentText(text.getString(R.string.amn_rental_reminder_text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setTimeoutAfter(remaining)
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    rental.writeTo(Intent(context, PlayActivity::class.java)).setAction(Action).setData(Uri.parse("rentcloudnow://play/${rental.tag}")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                ))
                .build();
            // Mark as posted before notifying; roll back if posting fails.
            val posted = "posted/${rental.recipient}";
            // The earlier value is kept so a failed notify can restore it instead of leaving this
            // session marked.
            val previous = prefs.getString(posted, null);
            // commit writes synchronously; if the write fails nothing is posted, so a session is
            // never shown without being recorded.
            if (!prefs.edit().putString(posted, rental.sessionId).commit()) return;
            // Reusing the rental's tag with the fixed AlertId replaces an existing notification
            // for that rental instead of stacking a new one.
            try { manager.notify(rental.tag, AlertId, notification) } catch (e: Exception) {
                prefs.edit().putString(posted, previous).commit();
                throw e;
            }
        }
    }

    @Throws(JSONException::class)
    suspend fun validate(api: PlayApi, rental: AmnRentalReminder, token: String): Long? {
        if (!amnSupportRecipientMatches(api.store.read(), rental.recipient)) return null;
        val session = api.accountRequest("sessions/current", token);
        // Reading the store again after the request confirms the same sign-in is still active; a
        // sign-out or account switch during the call yields null.
        if (api.store.read().optString("token") != token) return null;
        // The time left becomes the notification timeout in postOnce.
        return rental.remaining(session.optJSONObject("session"), session.getLong("_receivedServerMs"))
    }
    private fun delivered(rental: AmnRentalReminder) = prefs.getString("posted/${rental.recipient}", null) == rental.sessionId;

    /**
     * Runs on the shared IO scope, and runCatching swallows any failure, so refresh never throws.
     */
    fun refresh() { worker.launch { runCatching { sync(PlayApi(context)) } } }
    suspend fun sync(api: PlayApi, logout: Boolean = false): Unit = syncToken(api) {
        // Null means unregister, which happens on logout, when notifications are blocked, or when
        // support notifications are not configured; otherwise the push token is awaited for at
        // most 20 seconds.
        if (logout || !allowed || !AmnSupportNotifications(context).configured) null
        else Tasks.await(FirebaseMessaging.getInstance().apply { isAutoInitEnabled = true }.token, 20L, TimeUnit.SECONDS)
    }

    internal suspend fun syncToken(api: PlayApi, fetch: () -> String?): Unit = withContext(Dispatchers.IO) {
        // The mutex keeps concurrent syncs from interleaving their register and delete requests.
        registration.withLock {
        val session = api.store.read();
        val token = session.optString("token");
        // Without a sign-in token or a positive amnSupportUserId, nothing is registered or
        // removed.
        if (token.isEmpty() || session.optLong("amnSupportUserId") <= 0) return@withContext;
        val old = session.optString("amnRentalToken");
        val current = fetch();
        // Example: stored "a" and fetched "a" sends nothing; an empty stored token with a null
        // fetch has nothing to remove.
        if (current == old || (current == null && old.isEmpty())) return@withContext;
        // Register the new device token before removing the old one.
        if (current != null) api.accountRequest("rentals/reminder-devices", token, JSONObject().put("token", current));
        // If either request throws, the stored token stays unchanged, so the next sync sees the
        // same difference and tries again.
        if (old.isNotBlank()) api.accountRequest("rentals/reminder-devices", token, JSONObject().put("token", old), "DELETE");
        // The token is saved only if the store still holds the sign-in token these requests used.
        api.store.edit { if (it.optString("token") == token) if (current == null) it.remove("amnRentalToken") else it.put("amnRentalToken", current) }
        }
    }

    companion object {
        internal const val Channel = "rental_reminders";
        private const val Action = "com.belmeren.now.RENTAL_REMINDER";
        private const val AlertId = 1;
        internal val registration = Mutex();
        private val delivery = Any();
        /**
         * SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
         */
        private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO);
    }
}
