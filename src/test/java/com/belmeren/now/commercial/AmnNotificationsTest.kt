package com.belmeren.now.commercial

import android.Manifest
import android.app.NotificationManager
import android.app.job.IJobCallback
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.devices
import com.google.firebase.messaging.RemoteMessage
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** Robolectric's JobScheduler drops the work of enqueue; this one keeps it for the test to hand to the job. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int = super.enqueue(job, work).also { enqueued += work }

    companion object {
        val enqueued = mutableListOf<JobWorkItem>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingJobScheduler::class])
class AmnNotificationsTest {
    private lateinit var server: PlayServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = PlayStore(context)
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    @Before
    fun start() {
        server = PlayServer().serveApp()
        RecordingJobScheduler.enqueued.clear()
    }

    @After
    fun stop() = server.close()

    private fun signIn(): PlayServer.Account {
        val account = server.account("0912000000${server.accounts.size}")
        val token = server.signIn(account)
        store.edit { it.amnStoreLogin(token); it.put("amnSupportUserId", account.id) }
        return account
    }

    private fun allow() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(AmnSupportMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("stand-in@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** What PlayActivity opened with [intent] hands the page on boot. */
    private fun opened(intent: Intent) = BridgePage(server, intent, boot = false).data("boot").getJSONObject("opened")

    /** Runs the reminder job as the scheduler would, handing it the enqueued work; true if it asks to run again. */
    private fun runJob(): Boolean {
        val work = ArrayDeque(RecordingJobScheduler.enqueued)
        val callback = Proxy.newProxyInstance(IJobCallback::class.java.classLoader, arrayOf(IJobCallback::class.java)) { _, method, _ ->
            if (method.name == "dequeueWork") work.removeFirstOrNull() else null
        } as IJobCallback
        val binder = Binder().apply { attachInterface(callback, "android.app.job.IJobCallback") }
        val params = JobParameters(binder, null, 41376, PersistableBundle(), Bundle(), null, 0, false, true, false, null, null, null)
        val job = Robolectric.setupService(AmnRentalReminderJob::class.java)
        assertTrue(job.onStartJob(params))
        until("job finished") { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }

    @Test
    fun aSupportReplyPostsOneNotificationOpeningItsTicket() {
        val account = signIn()
        allow()
        AmnSupportNotifications(context).choose(true)
        val reply = arrayOf("type" to "support_reply", "ticketId" to "12", "recipientUserId" to "${account.id}", "replyId" to "5")
        push(*reply)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${account.id}", amnSupportInboxChanged.value)
        assertEquals(1, shadowOf(manager).size())
        val opens = shadowOf(shadowOf(manager).getNotification("support-12", 1).contentIntent).savedIntent
        assertEquals(PlayActivity::class.java.name, opens.component!!.className)
        assertEquals(12L, opened(opens).getLong("ticketId"))
        // Another recipient or a bad ticket id is neither signalled nor posted; a repeat is not posted.
        manager.cancelAll()
        amnSupportInboxChanged.value = null
        push("type" to "support_reply", "ticketId" to "12", "recipientUserId" to "${account.id + 1}", "replyId" to "6")
        push("type" to "support_reply", "ticketId" to "012", "recipientUserId" to "${account.id}", "replyId" to "7")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(amnSupportInboxChanged.value)
        push(*reply)
        assertEquals(0, shadowOf(manager).size())
        // Unwanted replies still signal the inbox.
        AmnSupportNotifications(context).choose(false)
        amnSupportInboxChanged.value = null
        push("type" to "support_reply", "ticketId" to "12", "recipientUserId" to "${account.id}", "replyId" to "8")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${account.id}", amnSupportInboxChanged.value)
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun aRentalReminderRunsTheJobThatDeliversAtMostOnce() {
        val account = signIn()
        allow()
        val now = System.currentTimeMillis()
        val sessionId = UUID.randomUUID().toString()
        val away = Instant.ofEpochMilli(now - 600_000).toString()
        val ends = Instant.ofEpochMilli(now + 600_000).toString()
        account.session = JSONObject().put("id", sessionId).put("userId", account.id).put("mode", "rental")
            .put("state", "grace").put("generation", 3).put("awaySince", away).put("rentalEndsAt", ends)
        push("type" to "rental_reminder", "recipientUserId" to "${account.id}", "sessionId" to sessionId,
            "generation" to "3", "awaySince" to away, "endsAt" to ends)
        assertTrue(context.getSystemService(JobScheduler::class.java).getPendingJob(41376).isExpedited)
        assertFalse(runJob())
        val tag = "rental/${account.id}/$sessionId/${now - 600_000}"
        val opens = shadowOf(shadowOf(manager).getNotification(tag, 1).contentIntent).savedIntent
        assertEquals(tag, opened(opens).getString("rental"))
        // Run again, the same reminder posts nothing.
        manager.cancelAll()
        assertFalse(runJob())
        assertEquals(0, shadowOf(manager).size())
        // A session that no longer matches posts nothing and asks to be run again.
        context.getSharedPreferences("amn_rental_alerts", 0).edit().clear().commit()
        account.session!!.put("state", "active")
        assertTrue(runJob())
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun thePageReadsAndChangesTheNotificationState() {
        val page = BridgePage(server)
        page.signIn("09120000009")
        store.edit { it.put("amnSupportToken", "old") }
        fun flags(state: JSONObject) = listOf("configured", "allowed", "wanted", "prompted", "registered").map(state::getBoolean)
        assertEquals(listOf(false, false, false, false, true), flags(page.data("amn-notifications-state")))
        // Chosen, but without a configured Firebase app the old registration goes and none is made.
        assertEquals(listOf(false, false, true, false, false), flags(page.data("amn-notifications-choose", """{"wanted":true}""")))
        assertEquals(listOf("DELETE"), server.callsTo("support/devices").map { it.method })
        assertEquals(listOf(false, false, true, true, false), flags(page.data("amn-notifications-prompted")))
        val asked = page.send("amn-notifications-permission")
        until("permission request") { shadowOf(page.activity).lastRequestedPermission != null }
        val request = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        allow()
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(page.reply(asked).getJSONObject("data").getBoolean("allowed"))
        val settings = page.send("amn-notifications-settings")
        val opened = page.answer()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(context.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(listOf(false, true, true, true, false), flags(page.reply(settings).getJSONObject("data")))
    }

    @Test
    fun aNewTokenRefreshesBothRegistrations() {
        val account = signIn()
        allow()
        AmnSupportNotifications(context).choose(true)
        runBlocking {
            PlayApi(context).request("support/devices", JSONObject().put("token", "old-support"))
            PlayApi(context).request("rentals/reminder-devices", JSONObject().put("token", "old-rental"))
        }
        store.edit { it.put("amnSupportToken", "old-support").put("amnRentalToken", "old-rental") }
        Robolectric.setupService(AmnSupportMessagingService::class.java).onNewToken("fresh")
        // Without a configured Firebase app both registrations go and none is made.
        until("both unregistered") { store.read().run { !has("amnSupportToken") && !has("amnRentalToken") } }
        assertEquals(setOf<String>(), account.devices("support/devices") + account.devices("rentals/reminder-devices"))
        assertFalse(AmnSupportNotifications(context).state().getBoolean("configured"))
        assertEquals(listOf("POST", "POST", "DELETE", "DELETE"), server.calls.map { it.method })
    }

    @Test
    fun syncTokenRegistersBeforeDeletingAndKeepsTheTokenOnFailure() {
        val account = signIn()
        val api = PlayApi(context)
        val rental = AmnRentalNotifications(context)
        fun sync(token: String?) = runBlocking { rental.syncToken(api) { token } }
        fun calls() = server.callsTo("rentals/reminder-devices").map { "${it.method} ${it.body.getString("token")}" }
        store.edit { it.put("amnRentalToken", "old") }
        sync("fresh")
        assertEquals(listOf("POST fresh", "DELETE old"), calls())
        assertEquals("fresh", store.read().getString("amnRentalToken"))
        assertEquals(setOf("fresh"), account.devices("rentals/reminder-devices"))
        // The same token, or no token with none stored, sends nothing.
        sync("fresh")
        sync(null)
        sync(null)
        assertEquals(listOf("POST fresh", "DELETE old", "DELETE fresh"), calls())
        assertFalse(store.read().has("amnRentalToken"))
        // Without an account id nothing is fetched.
        store.edit { it.remove("amnSupportUserId") }
        runBlocking { rental.syncToken(api) { error("fetched") } }
        // A refused registration leaves the stored token as it was, so the next sync tries again.
        store.edit { it.put("amnSupportUserId", account.id).put("amnRentalToken", "old") }
        server.tokens.clear()
        assertThrows(PlayFailure::class.java) { sync("newer") }
        assertEquals("old", store.read().getString("amnRentalToken"))
    }

    @Test
    fun postOnceSendsEachReplyOnceAndRollsBackAFailure() {
        val notifications = AmnSupportNotifications(context)
        var sent = 0
        notifications.postOnce("7", 1) { sent++ }
        notifications.postOnce("7", 1) { sent++ }
        notifications.postOnce("8", 1) { sent++ }
        assertEquals(2, sent)
        assertThrows(IllegalStateException::class.java) { notifications.postOnce("7", 2) { error("not posted") } }
        notifications.postOnce("7", 2) { sent++ }
        assertEquals(3, sent)
        // Only the last 256 are kept.
        for (id in 3L..256L) notifications.postOnce("7", id) {}
        notifications.postOnce("7", 1) { sent++ }
        assertEquals(4, sent)
    }

    @Test
    fun supportMessageAndSessionHelpers() {
        assertEquals(12L, amnSupportTicketId("support_reply", "12"))
        assertEquals(Long.MAX_VALUE, amnSupportTicketId("support_reply", "${Long.MAX_VALUE}"))
        for (bad in listOf("012", "0", "-1", "12a", "9${Long.MAX_VALUE}", "9999999999999999999", null))
            assertNull(bad, amnSupportTicketId("support_reply", bad))
        assertNull(amnSupportTicketId("rental_reminder", "12"))

        val session = JSONObject().put("token", "t").put("amnSupportUserId", 42)
        assertTrue(amnSupportRecipientMatches(session, "42"))
        for (other in listOf("042", "7", null)) assertFalse(amnSupportRecipientMatches(session, other))
        assertFalse(amnSupportRecipientMatches(JSONObject().put("amnSupportUserId", 42), "42"))
        assertFalse(amnSupportRecipientMatches(JSONObject().put("token", "t").put("amnSupportUserId", 0), "0"))

        amnSupportRecordToken(session, "t", "a")
        amnSupportRecordToken(session, "other", "b")
        assertEquals("a", session.getString("amnSupportToken"))
        amnSupportRecordToken(session, "t", null)
        assertFalse(session.has("amnSupportToken"))
        val signedOut = JSONObject()
        amnSupportRecordToken(signedOut, "", "c")
        assertFalse(signedOut.has("amnSupportToken"))
    }

    @Test
    fun rentalReminderReadRemainingAndTag() {
        val id = UUID.randomUUID().toString()
        val reminder = AmnRentalReminder("42", id, 3, 1_000_000, 5_000_000)
        val extras = reminder.writeTo(Intent())
        assertEquals(reminder, AmnRentalReminder.read(extras::getStringExtra))
        val changes = listOf("type" to "support_reply", "sessionId" to id.uppercase(), "recipientUserId" to "042",
            "recipientUserId" to "0", "generation" to "0", "awaySince" to "soon", "endsAt" to Instant.ofEpochMilli(1_000_000).toString())
        for ((key, value) in changes) assertNull(key, AmnRentalReminder.read { if (it == key) value else extras.getStringExtra(it) })

        fun session(end: Long = 4_000_000) = JSONObject().put("id", id).put("userId", 42).put("mode", "rental").put("state", "grace")
            .put("generation", 3).put("awaySince", Instant.ofEpochMilli(1_000_000).toString()).put("rentalEndsAt", Instant.ofEpochMilli(end).toString())
        assertEquals(2_700_000L, reminder.remaining(session(), 1_300_000))
        assertEquals(3_700_000L, reminder.remaining(session(6_000_000), 1_300_000))
        // Before five minutes away, once the rental or the reminder has ended, or on any mismatch: null.
        assertNull(reminder.remaining(session(), 1_299_999))
        assertNull(reminder.remaining(session(1_300_000), 1_300_000))
        assertNull(reminder.remaining(session(6_000_000), 5_000_000))
        assertNull(reminder.remaining(null, 1_300_000))
        for ((key, value) in listOf("id" to "x", "userId" to 7, "mode" to "play", "state" to "active", "generation" to 4, "awaySince" to "soon"))
            assertNull(key, reminder.remaining(session().put(key, value), 1_300_000))

        assertEquals(reminder.tag, AmnRentalReminder.currentTag(session()))
        assertNull(AmnRentalReminder.currentTag(session().put("state", "active")))
        assertNull(AmnRentalReminder.currentTag(session().put("awaySince", "soon")))
    }
}
