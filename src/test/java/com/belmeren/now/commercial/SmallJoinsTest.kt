/*
 * Checks three links in the commercial app under Robolectric, using a PlayServer that is started
 * fresh before each test and closed after it. The first is an inbox-change value reaching the
 * page's WebView as a JavaScript call, but only while the activity is shown. The second is a boot
 * reply's language relabelling every notification channel that exists at that moment. The third is
 * reminder notifications being pruned when one is opened and all cleared on logout.
 */
package com.belmeren.now.commercial

import android.app.NotificationManager
import android.os.Looper
import com.belmeren.now.R
import com.belmeren.now.stubs.PlayServer
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmallJoinsTest {
    private lateinit var server: PlayServer
    /**
     * These are getters rather than stored values, so each access reads the application of the
     * current Robolectric environment.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    @Before
    fun start() {
        server = PlayServer().serveApp()
    }

    @After
    fun stop() = server.close()

    /**
     * Builds the exact script the page should receive. The payload object is serialised and then
     * quoted again, so the argument is a JSON string literal rather than an object literal. For
     * userId 7 it is the quoted text of {"userId":"7"}.
     */
    private fun inboxCall(userId: String) =
        "window.customerInboxChanged(${JSONObject.quote(JSONObject().put("userId", userId).toString())})"

    @Test
    fun theInboxSignalReachesThePageWhileItIsShown() {
        val screen = Robolectric.buildActivity(PlayActivity::class.java).setup()
        // Drains the main looper so that work posted during setup has run before the inbox value
        // is first changed.
        shadowOf(Looper.getMainLooper()).idle()
        val web = shadowOf(screen.get().web)
        // Setting the value while the activity is resumed must push the call at once, which the
        // next assertion reads back as the last evaluated script.
        amnSupportInboxChanged.value = "7"
        assertEquals(inboxCall("7"), web.lastEvaluatedJavascript)
        // Hidden, the page hears nothing; shown again, it hears the latest change.
        screen.pause().stop()
        amnSupportInboxChanged.value = "8"
        // This is still the call for 7, because the change made while stopped produced no script.
        assertEquals(inboxCall("7"), web.lastEvaluatedJavascript)
        screen.restart().resume()
        assertEquals(inboxCall("8"), web.lastEvaluatedJavascript)
    }

    @Test
    fun bootInAnotherLanguageRelabelsTheChannelsThatExist() {
        AmnSupportNotifications(context).makeChannel()
        // This reply defaults to English and allows choosing, so the page built next is expected
        // to label the existing support channel in English.
        server.language = JSONObject().put("defaultLocale", "en").put("lockedLocale", JSONObject.NULL).put("canChooseLanguage", true)
        val page = BridgePage(server)
        assertEquals("Support replies", manager.getNotificationChannel(AMN_SUPPORT_CHANNEL).name)
        // The rental channel does not exist yet, so the English boot had nothing to relabel there.
        assertNull(manager.getNotificationChannel(AmnRentalNotifications.Channel))
        // Back in Persian, the rental channel made meanwhile is relabelled too.
        AmnRentalNotifications(context).makeChannel()
        // Copies the reply before editing it, so canChooseLanguage and the null lockedLocale are
        // kept and only defaultLocale becomes fa.
        server.language = JSONObject(server.language.toString()).put("defaultLocale", "fa")
        page.data("boot")
        // Expected labels are read from resources resolved for Persian rather than written out, so
        // the test follows the string resources.
        val persian = amnLocalizedContext(context, AMN_LANG_FA)
        assertEquals(persian.getString(R.string.amn_rental_reminder_channel), manager.getNotificationChannel(AmnRentalNotifications.Channel).name)
        assertEquals(persian.getString(R.string.amn_support_channel_name), manager.getNotificationChannel(AMN_SUPPORT_CHANNEL).name)
    }

    @Test
    fun openingAReminderKeepsOnlyItAndSigningOutClearsAll() {
        val now = System.currentTimeMillis()
        val reminders = listOf("3", "4").map { AmnRentalReminder(it, UUID.randomUUID().toString(), 1, now - 600_000, now + 600_000) }
        reminders.forEach { AmnRentalNotifications(context).postOnce(it, AMN_LANG_FA, 600_000) }
        assertEquals(2, manager.activeNotifications.size)
        // Finds the first reminder's notification by its tag and id 1, then unwraps the Intent
        // saved inside its content PendingIntent. The page is therefore opened with exactly the
        // intent that notification carries.
        val opens = shadowOf(shadowOf(manager).getNotification(reminders[0].tag, 1).contentIntent).savedIntent
        val page = BridgePage(server, opens, boot = false)
        // Only the opened reminder's notification remains; the other one has been cancelled. This
        // is checked before any explicit boot call.
        assertEquals(listOf(reminders[0].tag), manager.activeNotifications.map { it.tag })
        page.data("boot")
        // Logout after boot must also cancel the kept reminder, leaving no active notifications.
        page.data("logout")
        assertEquals(0, manager.activeNotifications.size)
    }
}
