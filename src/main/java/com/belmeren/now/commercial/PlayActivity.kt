/*
 * The shop screen: a WebView showing the bundled page PAGE under the launch cover. The page sends
 * commands through the bridge object's post(action, payload, id); postCommand runs each one and
 * answers with window.customerReply(id, json). dispatch lets through only what the update gate
 * allows, runs the gate's own actions here (boot, update, bars, launch-ready, launch-error) and
 * hands every other action family to its handler. The result launchers and the insets listener
 * reach the companion's handlers through PlayActivityCallbacks.
 */
package com.belmeren.now.commercial

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.SplashScreenView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.belmeren.now.R
import com.belmeren.now.databinding.AmnLaunchRecoveryBinding
import com.belmeren.now.databinding.PlayLaunchCoverBinding
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class PlayActivity : AppCompatActivity() {
    lateinit var web: WebView
    /** Cleared when the WebView's renderer goes; replies are then dropped. */
    @Volatile var rendererAlive = true
    lateinit var controller: PlayController
    /** Every command but the local ones runs under this lock, one at a time. */
    val commands = Mutex()
    val controlNavigation = ControlNavigation()
    private val gate = AmnUpdateGate()
    private lateinit var cover: PlayLaunchCoverBinding
    private var recovery: AmnLaunchRecoveryBinding? = null
    /** The reminder or support ticket this screen was opened from, handed to the page with the next boot. */
    private var opened: JSONObject? = null
    private lateinit var usdt: AmnUsdt
    private lateinit var supportFiles: AmnSupportFiles
    private lateinit var consoleProfiles: AmnConsoleProfiles
    private lateinit var support: AmnSupport
    private lateinit var staffTickets: AmnStaffTickets
    private lateinit var cardTransfers: AmnCardTransfers
    private lateinit var administration: PlayAdministration
    /** The page's file input waiting for the capture, picker or document result. */
    private var fileChooser: ValueCallback<Array<Uri>>? = null
    private var captured: Uri? = null
    private var permissionWaiter: CompletableDeferred<Boolean>? = null
    private var settingsWaiter: CompletableDeferred<ActivityResult>? = null

    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), PlayActivityCallbacks(this, 0)::onActivityResult)
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), PlayActivityCallbacks(this, 1)::onActivityResult)
    private val pickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), PlayActivityCallbacks(this, 2)::onActivityResult)
    private val documentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), PlayActivityCallbacks(this, 3)::onActivityResult)
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), PlayActivityCallbacks(this, 4)::onActivityResult)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.PlayLaunchTheme)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 31) splashScreen.setOnExitAnimationListener(PlayActivitySplashExit())
        controller = PlayController(this)
        // The handlers register their own result launchers, so they are made before the activity
        // starts.
        usdt = AmnUsdt(controller.api, this)
        supportFiles = AmnSupportFiles(this)
        consoleProfiles = AmnConsoleProfiles(this)
        support = AmnSupport(controller.api, supportFiles)
        staffTickets = AmnStaffTickets(controller.api, supportFiles)
        cardTransfers = AmnCardTransfers(controller.api, supportFiles)
        administration = PlayAdministration(controller.api, consoleProfiles)
        web = WebView(this)
        cover = PlayLaunchCoverBinding.inflate(layoutInflater)
        val root = FrameLayout(this)
        root.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.addView(cover.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root, PlayActivityCallbacks(this, 0))
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = PageClient()
        web.webChromeClient = ChooserClient()
        web.addJavascriptInterface(Bridge(this), "Android")
        // The page is loaded once the cover has been drawn (PlayActivityOnCreateCoverPost).
        OneShotPreDrawListener.add(root, PlayActivityOnCreateDoOnPreDraw(root, cover.root, this))
        opened = reminder(intent)
        // While the screen is shown the page hears that a user's support inbox changed.
        amnSupportInboxChanged.observe(this) { userId ->
            if (!isDestroyed && rendererAlive && web.url == PAGE) web.evaluateJavascript(
                "window.customerInboxChanged(${JSONObject.quote(JSONObject().put("userId", userId).toString())})", null)
        }
        // A control lease left by an earlier run is released unless a live transport owns it.
        lifecycleScope.launch { runCatching { amnRecoverControl(controller.api) } }
        acceptGoogleReturn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        reminder(intent)?.let { opened = it }
        acceptGoogleReturn(intent)
    }

    /** Entering the screen again asks the page to boot again before anything else runs. */
    override fun onRestart() {
        super.onRestart()
        gate.recheckOnEntry()
        if (rendererAlive && web.url == PAGE) web.evaluateJavascript("window.customerResume&&window.customerResume()", null)
    }

    override fun onDestroy() {
        supportFiles.close()
        consoleProfiles.close()
        fileChooser?.onReceiveValue(null)
        fileChooser = null
        web.destroy()
        super.onDestroy()
    }

    internal fun loadPage() {
        web.loadUrl(PAGE)
    }

    private fun reminder(intent: Intent?): JSONObject? =
        intent?.let { AmnRentalReminder.read(PlayActivityAmnReminderGetExtra(it)) }
            ?.also { AmnRentalNotifications(this).clearExcept(it.tag) }
            ?.let { JSONObject().put("rental", it.tag).put("sessionId", it.sessionId) }
            ?: amnSupportOpened(intent)

    internal suspend fun dispatch(action: String, payload: JSONObject): Any? {
        if (!gate.allows(action)) {
            if (gate.required) throw PlayFailure(426, "UPDATE_REQUIRED", "برای ادامه ، نسخه جدید را نصب کنید .")
            throw PlayFailure(503, "MAINTENANCE_MODE", "سرویس در حال تعمیرات است . لطفا بعدا دوباره تلاش کنید .")
        }
        return when {
            action == "boot" -> boot()
            action == "update" -> update()
            action == "bars" -> bars(payload)
            action == "launch-ready" -> {
                cover.root.visibility = View.GONE
                JSONObject()
            }
            action == "launch-error" -> {
                showRecovery()
                JSONObject()
            }
            action.startsWith("support-") -> support.execute(action, payload)
            action.startsWith("amn-staff-ticket-") -> staffTickets.execute(action, payload)
            action.startsWith("amn-transfer-") || action.startsWith("amn-staff-transfer-") -> cardTransfers.execute(action, payload)
            action.startsWith("amn-usdt-") -> usdt.execute(action, payload)
            // Console control runs PlayApi.amnStartControl with PlayActivityControlStarting.
            action == "amn-admin-console-start" -> dispatchConsoleControl(payload)
            action.startsWith("admin-") || action.startsWith("amn-admin-") -> administration.execute(action, payload)
            // The shop's own flows (PlayController), notification state and permission come here.
            action in amnPlayFlows -> controller.execute(this, action, payload)
            action.startsWith("amn-notifications-") -> dispatchNotifications(action, payload)
            else -> throw IllegalStateException("درخواست معتبر نیست .")
        }
    }

    internal suspend fun policy(): JSONObject {
        val version = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        return readAmnUpdatePolicy(
            controller.api.request("app/policy?platform=android&versionCode=$version", auth = false),
            packageName,
            version,
        )
    }

    /**
     * Reads the policy and the language. Under maintenance the gate stays unverified, so only the
     * gate actions run.
     */
    private suspend fun boot(): JSONObject {
        val policy = policy()
        val state = controller.api.store.read()
        val language = amnSyncLanguage(this, policy.amnLanguagePolicy(), state.optLong("amnSupportUserId").takeIf { it > 0 })
        if (policy.getJSONObject("maintenance").getBoolean("enabled")) gate.recheckOnEntry() else gate.observe(policy)
        amnApplyLanguage(language)
        val reply = JSONObject()
            .put("policy", policy)
            .put("language", language)
            .put("signedIn", state.optString("token").isNotBlank())
            .put("opened", opened ?: JSONObject.NULL)
        opened = null
        return reply
    }

    /** Opens the offered download only while a fresh policy still offers the same update. */
    private suspend fun update(): JSONObject {
        val offer = gate.offer ?: throw IllegalStateException("نسخه تازه ای برای نصب نیست .")
        val policy = policy()
        val latest = AmnUpdateGate().apply { observe(policy) }.offer
        if (!offer.stillInstallable(latest)) {
            gate.observe(policy)
            throw IllegalStateException("به روز رسانی تغییر کرده است . دوباره تلاش کنید .")
        }
        val link = Uri.parse(policy.getJSONObject("update").getString("url"))
        require(link.scheme == "https")
        startActivity(Intent(Intent.ACTION_VIEW, link))
        return JSONObject().put("opened", true)
    }

    /** payload: color (#RRGGBB) of both system bars, light for dark icons on them. */
    private fun bars(payload: JSONObject): JSONObject {
        val color = Color.parseColor(payload.getString("color"))
        val light = payload.optBoolean("light")
        window.statusBarColor = color
        window.navigationBarColor = color
        WindowCompat.getInsetsController(window, window.decorView).run {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
        return JSONObject()
    }

    /** The recovery panel comes from the cover's stub once; its retry loads PAGE again. */
    private fun showRecovery() {
        val shown = recovery ?: AmnLaunchRecoveryBinding.bind(cover.amnLaunchRecoveryStub.inflate()).also { binding ->
            recovery = binding
            binding.playLaunchRetry.setOnClickListener {
                binding.root.visibility = View.GONE
                loadPage()
            }
        }
        shown.root.visibility = View.VISIBLE
        cover.root.visibility = View.VISIBLE
    }

    /** Asks for the notification permission (API 33 and later) and waits for the answer. */
    internal suspend fun amnRentalPermission(): Boolean {
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) return true
        val waiter = CompletableDeferred<Boolean>()
        permissionWaiter = waiter
        return try {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            waiter.await()
        } finally {
            permissionWaiter = null
        }
    }

    /** Opens a settings screen and waits until the user comes back from it. */
    internal suspend fun amnOpenSettings(intent: Intent): ActivityResult {
        val waiter = CompletableDeferred<ActivityResult>()
        settingsWaiter = waiter
        return try {
            settingsLauncher.launch(intent)
            waiter.await()
        } finally {
            settingsWaiter = null
        }
    }

    private fun answerChooser(value: Array<Uri>?) {
        fileChooser?.onReceiveValue(value)
        fileChooser = null
    }

    /** Files the page may load besides its own assets, answered from Kotlin; null leaves the rest to the WebView. */
    private fun intercept(path: String): WebResourceResponse? {
        val missing = WebResourceResponse("text/plain", null, 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        amnInvoiceQrId(path)?.let { id ->
            val bytes = runCatching { usdt.amnQrBytes(id) }.getOrNull() ?: return missing
            return WebResourceResponse("image/svg+xml", null, ByteArrayInputStream(bytes))
        }
        if (path.startsWith("support-preview/")) {
            return supportFiles.preview(path)?.let { WebResourceResponse("image/jpeg", null, it) } ?: missing
        }
        if (path.startsWith("artwork/")) {
            val image = runCatching { AmnArtworkImage(PlayActivityAmnArtworkOpen(assets)(path), "public, max-age=604800") }
                .getOrNull() ?: return missing
            return WebResourceResponse(
                URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream", null, 200, "OK",
                mapOf("Cache-Control" to image.cacheControl), image.stream,
            )
        }
        return null
    }

    private inner class PageClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            return if (url.startsWith(ASSETS)) intercept(url.removePrefix(ASSETS).substringBefore('?')) else null
        }

        /** The page never leaves the assets; web links open in the browser. */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (url.toString().startsWith(ASSETS)) return false
            if (url.scheme == "https") runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
            return true
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            rendererAlive = false
            recreate()
            return true
        }
    }

    private inner class ChooserClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            answerChooser(null)
            fileChooser = filePathCallback
            try {
                when {
                    fileChooserParams.isCaptureEnabled -> {
                        val directory = File(File(cacheDir, "amn_support_downloads"), UUID.randomUUID().toString())
                        check(directory.mkdirs())
                        val target = FileProvider.getUriForFile(this@PlayActivity, "$packageName.fileprovider", File(directory, "capture.jpg"))
                        captured = target
                        captureLauncher.launch(
                            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target)
                                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                        )
                    }
                    fileChooserParams.acceptTypes.all { it.startsWith("image/") } ->
                        pickerLauncher.launch(Intent(Intent.ACTION_PICK).setType("image/*"))
                    else -> documentLauncher.launch(fileChooserParams.createIntent())
                }
            } catch (e: ActivityNotFoundException) {
                answerChooser(null)
            }
            return true
        }
    }

    /** The page's bridge; post runs on the WebView's thread and hands the command to the main thread. */
    class Bridge(private val activity: PlayActivity) {
        @JavascriptInterface
        fun post(action: String, payload: String, id: Int) {
            activity.runOnUiThread(PlayActivityBridgeLaunchPost(activity, action, payload, id))
        }

        companion object {
            fun launchPost(activity: PlayActivity, action: String, text: String, id: Int) {
                activity.lifecycleScope.launch { activity.postCommand(action, text, id) }
            }
        }
    }

    /**
     * Console starts that the page began: each request id with the account that asked for it. A
     * start stays wanted until it is cancelled or its return acknowledged, and only while that
     * account is still the signed-in one.
     */
    inner class ControlNavigation {
        private val starts = ConcurrentHashMap<String, Long>()

        fun start(payload: JSONObject, userId: Long) {
            starts[payload.getString("requestId")] = userId
        }

        fun isStarting(key: String): Boolean =
            starts[key]?.let { it == controller.api.store.read().optLong("amnSupportUserId") } == true

        fun acknowledged(requestId: String) {
            starts.remove(requestId)
        }

        fun cancel(requestId: String) {
            starts.remove(requestId)
        }
    }

    companion object {
        private const val ASSETS = "file:///android_asset/"
        const val PAGE = "${ASSETS}play.html"

        /** The system splash goes at once; the cover stays until the page is ready. */
        internal fun onSplashExit(view: SplashScreenView) {
            view.remove()
        }

        internal fun onPermissionResult(activity: PlayActivity, granted: Boolean) {
            activity.permissionWaiter?.complete(granted)
        }

        internal fun onPickerResult(activity: PlayActivity, result: ActivityResult) {
            activity.answerChooser(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }

        internal fun onDocumentResult(activity: PlayActivity, result: ActivityResult) {
            activity.answerChooser(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }

        internal fun onSettingsResult(activity: PlayActivity, result: ActivityResult) {
            activity.settingsWaiter?.complete(result)
        }

        internal fun onCaptureResult(activity: PlayActivity, result: ActivityResult) {
            val target = activity.captured
            activity.captured = null
            activity.answerChooser(target?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { arrayOf(it) })
        }

        /** Keeps the page clear of the system bars and the keyboard. */
        internal fun onApplyInsets(activity: PlayActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            return insets
        }
    }
}
