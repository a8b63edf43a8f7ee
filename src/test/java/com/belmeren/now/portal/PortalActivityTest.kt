/*
 * Drives PortalActivity under Robolectric against a PortalServer created for each test, whose URL
 * is set as a system property before each test and cleared after it. The helpers build the login
 * flow in steps. open creates the activity and binds its root view, askCode submits a phone number
 * until the code section shows, signIn signs in through PortalRepository without the UI, and home
 * combines signIn and open until the console list shows. The tests cover phone normalisation and
 * resend timing, code checks and SMS sign-in, config refetch, load and session errors, and what
 * the start, wake and settings buttons pass on.
 */
package com.belmeren.now.portal

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.belmeren.now.R
import com.belmeren.now.common.Preferences
import com.belmeren.now.common.getDatabase
import com.belmeren.now.databinding.PortalActivityBinding
import com.belmeren.now.databinding.PortalConsoleCardBinding
import com.belmeren.now.databinding.PortalSettingRowBinding
import com.belmeren.now.databinding.PortalStreamSettingsBinding
import com.belmeren.now.lib.Codec
import com.belmeren.now.lib.ConnectInfo
import com.belmeren.now.lib.VideoProfile
import com.belmeren.now.portal.ui.PortalActivity
import com.belmeren.now.portal.ui.StreamSettingsActivity
import com.belmeren.now.stream.StreamActivity
import com.belmeren.now.stubs.PortalServer
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalActivityTest {
    private lateinit var server: PortalServer
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = PortalServer()
        // The property is set before any activity is built and cleared after each test, so no
        // later test inherits this server's URL.
        System.setProperty("com.belmeren.now.portal.url", server.url)
    }

    @After
    fun stopServer() {
        System.clearProperty("com.belmeren.now.portal.url")
        server.close()
    }

    /**
     * Polls up to 1,000 times. Each round first runs pending main-looper tasks, so that UI updates
     * posted from background work are applied before the check, and then sleeps 10 ms. It throws
     * rather than returning quietly, so a test cannot carry on past a state that never came.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * setup() takes the activity through create, start and resume. The binding is made from the
     * existing portalRoot view rather than inflated, so it reads the activity's own views.
     */
    private fun open(): Pair<ActivityController<PortalActivity>, PortalActivityBinding> {
        val controller = Robolectric.buildActivity(PortalActivity::class.java).setup()
        return controller to PortalActivityBinding.bind(controller.get().findViewById(R.id.portalRoot))
    }

    private fun askCode(): PortalActivityBinding {
        val binding = open().second
        binding.phoneInput.setText(PHONE)
        binding.loginButton.performClick()
        waitFor { binding.codeSection.visibility == View.VISIBLE }
        return binding
    }

    /**
     * Signs in outside the UI, using the code the server last issued and the challenge id it
     * returned, so the session exists before the activity opens.
     */
    private fun signIn() = runBlocking {
        val repository = PortalRepository(app)
        val challenge = repository.requestCode(PHONE)
        repository.verifyCode(PHONE, server.lastCode!!, challenge.id)
    }

    private fun home(): Pair<ActivityController<PortalActivity>, PortalActivityBinding> {
        signIn()
        val (controller, binding) = open()
        waitFor { binding.homeSection.visibility == View.VISIBLE }
        return controller to binding
    }

    private fun card(binding: PortalActivityBinding, index: Int = 0) =
        PortalConsoleCardBinding.bind(binding.consoleList.getChildAt(index))

    /**
     * Waits until the activity has asked to start something, then takes that intent off the
     * shadow's queue, so a later call sees only newer starts.
     */
    private fun started(activity: PortalActivity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun sendsCodeToNormalisedNumberAndResendsAfterCountdown() {
        // A one-second resend delay keeps the countdown short enough to wait out in the test.
        server.resendAfter = 1
        val binding = open().second
        binding.phoneInput.setText("0912")
        binding.loginButton.performClick()
        // A too-short number is refused locally: the error shows and no request-code call reaches
        // the server.
        assertEquals(app.getString(R.string.portal_phone_invalid), binding.loginError.text.toString())
        assertEquals(0, server.calls("request-code"))

        // Persian and Arabic-Indic digits, spaces and the 0098 prefix must all normalise to PHONE,
        // which is also written back into the field.
        binding.phoneInput.setText("۰۰۹۸ ۹۱۲ ٣٤٥ ۶۷۸۹")
        binding.loginButton.performClick()
        waitFor { binding.codeSection.visibility == View.VISIBLE }
        assertEquals(PHONE, binding.phoneInput.text.toString())
        assertEquals(1, server.calls("request-code"))
        // The remaining second is shown as minutes and seconds in Persian digits.
        assertEquals("۰۰:۰۱", binding.resendCountdown.text.toString())
        // Clicking during the countdown has no effect: the button stays disabled and the call
        // count stays at 1.
        binding.resendButton.performClick()
        assertFalse(binding.resendButton.isEnabled)
        assertEquals(1, server.calls("request-code"))

        // The countdown runs on the wall clock; the tick that reads it, on the looper's clock.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(binding.resendButton.isEnabled)
        binding.resendButton.performClick()
        // The second request is sent asynchronously, so the count is polled rather than checked at
        // once.
        waitFor { server.calls("request-code") == 2 }
    }

    @Test
    fun wrongCodeKeepsChallengeAndSmsCodeSignsIn() {
        val binding = askCode()
        val code = server.lastCode!!
        // Picks whichever of the two codes differs from the real one, so the wrong-code path is
        // certain to be taken.
        binding.otpInput.amnFillCode(if (code == "11111") "22222" else "11111")
        waitFor { binding.loginError.visibility == View.VISIBLE }
        assertEquals("کد وارد شده درست نیست .", binding.loginError.text.toString())
        // The code section stays visible after the failure, so the same challenge can still be
        // answered.
        assertEquals(View.VISIBLE, binding.codeSection.visibility)

        // Imitates an SMS Retriever broadcast with a success status and a message holding the code
        // in Persian digits. It is sent with the retriever's send permission.
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "کد ورود: ${PortalActivity.persianDigits(code)}\nFA+9qCX9VSu")
        app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION)
        waitFor { binding.homeSection.visibility == View.VISIBLE }
        // There are two verify calls: one for the wrong code and one for the code taken from the
        // SMS.
        assertEquals(2, server.calls("verify-code"))
        assertNotNull(PortalSessionStore(app).token())
    }

    @Test
    fun expiredCodeIsRefusedWithoutRequest() {
        // A zero expiry makes the issued code lapse at once, so the app refuses it before sending
        // any verify request.
        server.expiresIn = 0
        val binding = askCode()
        binding.otpInput.amnFillCode(server.lastCode!!)
        assertEquals(app.getString(R.string.portal_code_expired), binding.loginError.text.toString())
        assertEquals(0, server.calls("verify-code"))
    }

    @Test
    fun listsOneCardPerRouteAndRefetchesOnNewRevision() {
        signIn()
        fun titles(): List<String> {
            val binding = open().second
            waitFor { binding.homeSection.visibility == View.VISIBLE }
            return (0 until binding.consoleList.childCount).map { card(binding, it).consoleTitle.text.toString() }
        }
        // Opening twice at the same revision fetches the config only once. Each config change
        // below costs one more fetch, three in all.
        assertEquals(listOf("کنسول من"), titles())
        assertEquals(listOf("کنسول من"), titles())
        assertEquals(1, server.calls("config"))
        server.config = PortalServer.settings(routes = 2)
        // Two routes of one host give two cards titled by route, while two hosts give two cards
        // titled by console.
        assertEquals(listOf("مسیر اتصال ۱", "مسیر اتصال ۲"), titles())
        server.config = PortalServer.settings(hosts = 2)
        assertEquals(listOf("کنسول ۱", "کنسول ۲"), titles())
        assertEquals(3, server.calls("config"))
    }

    @Test
    fun malformedConfigOffersRetryAndEndedSessionReturnsToLogin() {
        signIn()
        // A config with the wrong format makes loading end in the retry state instead of the home
        // list.
        server.config = JSONObject().put("format", "other")
        val binding = open().second
        waitFor { binding.retryButton.visibility == View.VISIBLE }
        assertEquals("اطلاعات کنسول معتبر نیست . با پشتیبانی تماس بگیرید .", binding.loadingText.text.toString())
        server.config = PortalServer.settings()
        binding.retryButton.performClick()
        waitFor { binding.homeSection.visibility == View.VISIBLE }

        // After revokeTokens the stored session no longer works. The next open lands on login with
        // the ended-session message, and the stored token is gone.
        server.revokeTokens()
        val again = open().second
        waitFor { again.loginError.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, again.loginScroll.visibility)
        assertEquals("نشست به پایان رسیده است . دوباره وارد شوید .", again.loginError.text.toString())
        assertNull(PortalSessionStore(app).token())
    }

    @Test
    fun startOpensStreamWithConnectInfo() {
        // The port base of 10,000 must pass unchanged into ConnectInfo.
        server.config = PortalServer.settings(portBase = 10_000)
        val (controller, binding) = home()
        card(binding).startButton.performClick()
        val intent = started(controller.get())
        assertEquals(StreamActivity::class.java.name, intent.component?.className)
        // ConnectInfo must carry the route address, the PS5 flag, both keys from the settings, the
        // port base and the saved video profile.
        val info = intent.getParcelableExtra<ConnectInfo>("connect_info")!!
        assertEquals("127.0.0.1", info.hostAddr)
        assertTrue(info.ps5)
        assertArrayEquals(PortalServer.RP_REGIST_KEY, info.rpRegistKey)
        assertArrayEquals(PortalServer.RP_KEY, info.rpKey)
        assertEquals(10_000, info.externalPortBase)
        assertEquals(Preferences(app).videoProfile, info.videoProfile)
        assertEquals("کنسول من", intent.getStringExtra("console_name"))
        // Start stays disabled after the click until the activity is paused and resumed.
        assertFalse(card(binding).startButton.isEnabled)
        controller.pause().resume()
        assertTrue(card(binding).startButton.isEnabled)
    }

    @Test
    fun wakeSendsCredentialOrShowsError() {
        // A real UDP socket on a free loopback port receives the wake packet, and its port is put
        // into the settings. The five-second timeout makes receive throw rather than hang if
        // nothing arrives.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { socket ->
            socket.soTimeout = 5_000
            server.config = PortalServer.settings(wakePort = socket.localPort)
            val binding = home().second
            card(binding).wakeButton.performClick()
            waitFor { binding.homeMessage.visibility == View.VISIBLE }
            assertEquals(app.getString(R.string.portal_wake_sent), binding.homeMessage.text.toString())
            val packet = DatagramPacket(ByteArray(512), 512)
            socket.receive(packet)
            // The datagram text must contain the credential from the settings.
            assertTrue(String(packet.data, 0, packet.length).contains("credential:${PortalServer.CREDENTIAL}"))

            // Deleting every manual host on the IO dispatcher leaves the card with no route, so
            // the next wake must show the not-available message.
            runBlocking(Dispatchers.IO) {
                val dao = getDatabase(app).portalProvisioningDao()
                dao.manual().forEach(dao::delete)
            }
            card(binding).wakeButton.performClick()
            waitFor { binding.homeMessage.text.toString() == "اطلاعات کنسول در دسترس نیست ." }
        }
    }

    @Test
    fun streamSettingsChangeReachesNextConnectInfo() {
        val (controller, binding) = home()
        binding.settingsButton.performClick()
        // The settings screen is started directly on click, so the intent is read at once rather
        // than polled.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(StreamSettingsActivity::class.java.name, intent.component?.className)
        // The settings activity is built from the intent the home screen produced.
        val settings = Robolectric.buildActivity(StreamSettingsActivity::class.java, intent).setup().get()
        val rows = PortalStreamSettingsBinding.bind(settings.findViewById(R.id.settingsRoot))
        assertEquals(5, rows.settingsRows.childCount)
        // Opens a row's choice dialog, clicks an item by position, then idles so the choice is
        // applied before the next row is touched.
        fun choose(row: Int, item: Int) {
            rows.settingsRows.getChildAt(row).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Together, these three choices must yield the profile asserted after the next start; the
        // first one shows as 1080p.
        choose(0, 3)
        choose(3, 1)
        choose(4, 1)
        assertEquals("1080p", PortalSettingRowBinding.bind(rows.settingsRows.getChildAt(0)).settingValue.text.toString())
        // Back finishes the settings screen, and the next start still has to see the choices made
        // there.
        rows.backButton.performClick()
        assertTrue(settings.isFinishing)

        card(binding).startButton.performClick()
        val stream = started(controller.get())
        assertEquals(VideoProfile(1920, 1080, 60, 15_000, Codec.H265), stream.getParcelableExtra<ConnectInfo>("connect_info")!!.videoProfile)
        // The stream screen opens with the touchpad only.
        val screen = Robolectric.buildActivity(StreamActivity::class.java, stream).setup()
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.controlsFragment).visibility)
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.touchpadOnlyFragment).visibility)
        // Closed here, so its session reports nothing into the next test.
        screen.pause().stop().destroy()
    }

    private companion object {
        /**
         * A local mobile number in the form the phone field shows after a valid submission.
         */
        const val PHONE = "09123456789"
    }
}
