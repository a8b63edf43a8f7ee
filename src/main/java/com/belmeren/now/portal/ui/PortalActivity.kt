/*
 * Runs a phone-number login with a one-time SMS code, then a list of consoles that can be started
 * or woken, all through PortalRepository inside one activity. The Screen value decides which
 * section is visible, and a single busy flag gates every action: it is raised before each
 * repository coroutine and lowered in that coroutine's finally block. Login runs requestCode,
 * which stores a challenge id, phone and expiry and resend times. verifyCode then checks the code
 * and, on success, clears the challenge and calls loadHome, whose console list feeds showHome.
 * Challenge fields survive recreation through the saved-state bundle, and a one-second tick keeps
 * the resend countdown current while the activity is started.
 */
package com.belmeren.now.portal.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.belmeren.now.R
import com.belmeren.now.commercial.PlaySmsRetriever
import com.belmeren.now.databinding.PortalActivityBinding
import com.belmeren.now.databinding.PortalConsoleCardBinding
import com.belmeren.now.portal.PortalConsole
import com.belmeren.now.portal.PortalException
import com.belmeren.now.portal.PortalRepository
import com.belmeren.now.stream.StreamActivity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PortalActivity : AppCompatActivity() {
    /**
     * Only showScreen changes the visible section; LOADING is the starting value, so nothing
     * counts as login or home before onCreate picks a path.
     */
    enum class Screen { LOGIN, LOADING, HOME }

    private lateinit var binding: PortalActivityBinding
    private lateinit var repository: PortalRepository

    /**
     * Bindings of the cards currently shown, kept so setBusy can enable or disable their buttons;
     * showHome rebuilds the list on each load.
     */
    private val consoleCards = mutableListOf<PortalConsoleCardBinding>()
    private var screen = Screen.LOADING
    /**
     * While true, every entry point (submit, resend, settings, start, wake, loadHome) returns
     * early or is disabled, so only one repository call runs at a time.
     */
    private var busy = false
    /**
     * Non-null means a code was sent and the code section is shown; clearChallenge resets it
     * together with the phone and both timestamps.
     */
    private var challengeId: String? = null
    private var challengePhone = ""
    /**
     * expiresAt and resendAt are wall-clock epoch milliseconds, 0 when there is no challenge,
     * which makes the resend countdown read zero.
     */
    private var expiresAt = 0L
    private var resendAt = 0L
    private var busyLabel = R.string.portal_sending
    /**
     * The last code sent for verification. Both the auto-verify listener and the SMS callback skip
     * a code equal to it, so the same wrong code is not submitted again.
     */
    private var amnLastCode = ""
    private val amnSmsRetriever by lazy {
        // The code is filled in only while idle on the login screen, for the current challenge id,
        // and when it extends what the user has already typed.
        PlaySmsRetriever(applicationContext) { id, code ->
            if (!busy && screen == Screen.LOGIN && id == challengeId && code != amnLastCode) {
                if (code.startsWith(binding.otpInput.code)) {
                    binding.otpInput.amnFillCode(code)
                }
            }
        }
    }
    private var awaitingStreamReturn = false

    private val timer = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second; onStart removes any pending copy before posting, so only one
     * chain runs, and onStop stops it.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateCountdown()
            timer.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.PortalTheme)
        super.onCreate(savedInstanceState)
        repository = PortalRepository(applicationContext)
        binding = PortalActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Content draws behind the system bars, so the insets listener below supplies the padding
        // instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.root).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding takes the larger of the navigation bar and the keyboard, e.g.
            // bars.bottom 48 and ime.bottom 800 give 800, which keeps the form above the keyboard.
            view.updatePadding(
                left = bars.left,
                top = bars.top,
                right = bars.right,
                bottom = maxOf(bars.bottom, ime.bottom)
            )
            insets
        }

        binding.phoneInput.setText(savedInstanceState?.getString(STATE_PHONE).orEmpty())
        // Typing is limited to the listed characters; requestCode converts the text with
        // OtpCodeView.asciiDigits before validating it.
        binding.phoneInput.keyListener = DigitsKeyListener.getInstance(
            "+ 0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩"
        )
        binding.phoneInput.setRawInputType(InputType.TYPE_CLASS_PHONE)
        // Restored challenge fields make showLogin show the code section again after recreation;
        // screen and busy are not saved and are rebuilt from the session check below.
        challengeId = savedInstanceState?.getString(STATE_CHALLENGE)
        challengePhone = savedInstanceState?.getString(STATE_CHALLENGE_PHONE).orEmpty()
        expiresAt = savedInstanceState?.getLong(STATE_EXPIRES) ?: 0L
        resendAt = savedInstanceState?.getLong(STATE_RESEND) ?: 0L
        binding.loginButton.setOnClickListener { submitLogin() }
        binding.phoneInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLogin()
                true
            } else {
                false
            }
        }
        // Editing the phone discards the challenge, because updateLoginControls keeps phoneInput
        // disabled while a challenge exists.
        binding.editPhoneButton.setOnClickListener {
            clearChallenge()
            showLogin()
            binding.phoneInput.requestFocus()
            showKeyboard(binding.phoneInput)
        }
        binding.resendButton.setOnClickListener {
            if (!busy && System.currentTimeMillis() >= resendAt) requestCode()
        }
        binding.otpInput.onSubmit = { submitLogin() }
        // Reaching five digits verifies automatically, with the same guards as submitLogin plus
        // the amnLastCode check, so a rejected code is not resent by itself.
        binding.otpInput.onCodeChanged = { code ->
            binding.loginError.visibility = View.GONE
            if (!busy && screen == Screen.LOGIN && challengeId != null &&
                code.length == OtpCodeView.LENGTH && code != amnLastCode
            ) {
                verifyCode()
            }
        }
        binding.settingsButton.setOnClickListener {
            if (!busy) startActivity(Intent(this, StreamSettingsActivity::class.java))
        }
        binding.retryButton.setOnClickListener { loadHome() }

        // A stored session goes straight to loading consoles; without one the login form appears.
        if (repository.hasSession()) {
            loadHome()
        } else {
            showLogin()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_PHONE, binding.phoneInput.text?.toString())
        outState.putString(STATE_CHALLENGE, challengeId)
        outState.putString(STATE_CHALLENGE_PHONE, challengePhone)
        outState.putLong(STATE_EXPIRES, expiresAt)
        outState.putLong(STATE_RESEND, resendAt)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        timer.removeCallbacks(tick)
        timer.post(tick)
        // Returning to a started activity on HOME with no session left drops back to login. The
        // isInitialized check keeps repository from being read before onCreate assigns it.
        if (::repository.isInitialized && screen == Screen.HOME && !repository.hasSession()) {
            clearChallenge()
            showLogin()
        }
    }

    override fun onStop() {
        timer.removeCallbacks(tick)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // startConsole leaves busy set after launching the stream; it is cleared here once this
        // activity is shown again.
        if (awaitingStreamReturn) {
            awaitingStreamReturn = false
            setBusy(false)
        }
    }

    override fun onBackPressed() {
        // Back first leaves the code step and returns to phone entry; only with no challenge
        // pending does it close the activity.
        if (screen == Screen.LOGIN && challengeId != null && !busy) {
            clearChallenge()
            showLogin()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        amnSmsRetriever.clear()
        super.onDestroy()
    }

    private fun loadHome() {
        // The busy check means callers must lower busy first; verifyCode does this before calling
        // here on success.
        if (busy) return
        if (!repository.hasSession()) {
            showLogin()
            return
        }
        hideKeyboard()
        showScreen(Screen.LOADING)
        binding.loadingProgress.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        binding.loadingText.setText(R.string.portal_loading)
        setBusy(true)
        lifecycleScope.launch {
            try {
                val consoles = repository.loadConsoles()
                if (consoles.isEmpty()) {
                    showLoadingError(getString(R.string.portal_empty))
                } else {
                    showHome(consoles)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A PortalException flagged requiresLogin ends the session and shows its message
                // on the login form; any other failure stays on the loading screen with a retry
                // button.
                if (error is PortalException && error.requiresLogin) {
                    repository.clearSession()
                    clearChallenge()
                    showLogin()
                    showLoginError(userMessage(error))
                } else {
                    showLoadingError(userMessage(error))
                }
            } finally {
                setBusy(false)
            }
        }
    }

    private fun requestCode() {
        var phone = OtpCodeView.asciiDigits(binding.phoneInput.text?.toString().orEmpty().trim())
        // Normalise international 98 prefixes to the local leading 0.
        if (phone.startsWith("0098")) {
            phone = "0" + phone.drop(4)
        } else if (phone.startsWith("98") && phone.length == 12) {
            phone = "0" + phone.drop(2)
        }
        if (!Regex("09[0-9]{9}").matches(phone)) {
            showLoginError(getString(R.string.portal_phone_invalid))
            return
        }
        hideKeyboard()
        binding.loginError.visibility = View.GONE
        busyLabel = R.string.portal_sending
        setBusy(true)
        lifecycleScope.launch {
            val challenge = try {
                // The retriever is started before the request and associated with challenge.id
                // only after the id is known; its callback compares that id with challengeId.
                amnSmsRetriever.start()
                repository.requestCode(phone)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure no challenge is stored, so the form stays in phone-entry mode and
                // busy is cleared right here.
                amnSmsRetriever.clear()
                showLoginError(userMessage(error))
                setBusy(false)
                return@launch
            }
            challengeId = challenge.id
            challengePhone = phone
            amnLastCode = ""
            // The field is rewritten with the normalised number, so the user sees the exact phone
            // the code was sent to.
            binding.phoneInput.setText(phone)
            val now = System.currentTimeMillis()
            // expiresIn and resendAfter are in seconds, e.g. expiresIn 120 sets expiresAt to now
            // plus 120000 ms.
            expiresAt = now + challenge.expiresIn * 1_000L
            resendAt = now + challenge.resendAfter * 1_000L
            binding.otpInput.clearCode()
            setBusy(false)
            binding.otpInput.focusCode()
            // Scrolling is posted so it runs after the code section, now visible, has been laid
            // out and its top is known.
            binding.loginScroll.post {
                binding.loginScroll.smoothScrollTo(0, binding.codeSection.top)
            }
            amnSmsRetriever.associate(challenge.id)
        }
    }

    private fun verifyCode() {
        val id = challengeId ?: return
        val code = binding.otpInput.code
        if (code.length != OtpCodeView.LENGTH) {
            showLoginError(getString(R.string.portal_code_invalid))
            binding.otpInput.focusCode()
            return
        }
        // The expiry check is local; an expired code is not sent, and the user must resend.
        if (System.currentTimeMillis() >= expiresAt) {
            showLoginError(getString(R.string.portal_code_expired))
            return
        }
        hideKeyboard()
        binding.loginError.visibility = View.GONE
        amnLastCode = code
        busyLabel = R.string.portal_verifying
        setBusy(true)
        lifecycleScope.launch {
            try {
                repository.verifyCode(challengePhone, code, id)
                clearChallenge()
                // busy must be false before loadHome, which returns early otherwise; loadHome then
                // switches to LOADING and sets busy again.
                setBusy(false)
                loadHome()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On a rejected code the input is cleared and the challenge kept, so the user can
                // type another code for the same challenge.
                binding.otpInput.clearCode()
                showLoginError(userMessage(error))
            } finally {
                // Only on the login screen is busy released; after success the screen is LOADING
                // and busy belongs to loadHome's own coroutine.
                if (screen == Screen.LOGIN) setBusy(false)
            }
        }
    }

    private fun showHome(consoles: List<PortalConsole>) {
        binding.consoleList.removeAllViews()
        consoleCards.clear()
        binding.homeMessage.visibility = View.GONE
        consoles.forEach { console ->
            val card = PortalConsoleCardBinding.inflate(layoutInflater, binding.consoleList, false)
            card.consoleTitle.text = console.title
            // The title is shown only when more than one console is listed.
            card.consoleTitle.visibility = if (consoles.size > 1) View.VISIBLE else View.GONE
            card.startButton.setOnClickListener { startConsole(console) }
            card.wakeButton.setOnClickListener { wakeConsole(console.id) }
            binding.consoleList.addView(card.root)
            consoleCards.add(card)
        }
        showScreen(Screen.HOME)
    }

    private fun startConsole(console: PortalConsole) {
        if (busy) return
        binding.homeMessage.visibility = View.GONE
        setBusy(true)
        lifecycleScope.launch {
            try {
                val info = repository.connectInfo(console.id)
                startActivity(
                    Intent(this@PortalActivity, StreamActivity::class.java).apply {
                        putExtra("connect_info", info)
                        putExtra("console_name", console.title)
                    }
                )
                // This flag is set only after startActivity returns without throwing, and it makes
                // the finally block below keep busy raised.
                awaitingStreamReturn = true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleHomeError(error)
            } finally {
                if (!awaitingStreamReturn) setBusy(false)
            }
        }
    }

    private fun wakeConsole(consoleId: Long) {
        if (busy) return
        binding.homeMessage.visibility = View.GONE
        setBusy(true)
        lifecycleScope.launch {
            try {
                repository.wake(consoleId)
                showHomeMessage(getString(R.string.portal_wake_sent), error = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                handleHomeError(error)
            } finally {
                setBusy(false)
            }
        }
    }

    /**
     * Without a challenge the form sends a code; with one it verifies the typed code.
     */
    private fun submitLogin() {
        if (busy || screen != Screen.LOGIN) return
        if (challengeId == null) {
            requestCode()
        } else {
            verifyCode()
        }
    }

    private fun handleHomeError(error: Exception) {
        if (error is PortalException && error.requiresLogin) {
            repository.clearSession()
            clearChallenge()
            showLogin()
            showLoginError(userMessage(error))
        } else {
            showHomeMessage(userMessage(error), error = true)
        }
    }

    /**
     * Only PortalException messages are shown as they are; other exceptions, or a PortalException
     * with a null message, use the generic string.
     */
    private fun userMessage(error: Exception): String =
        (error as? PortalException)?.message ?: getString(R.string.portal_generic_error)

    /**
     * This is the one place busy changes. It also refreshes the login controls, the resend button
     * (through updateCountdown) and every console card.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        updateLoginControls()
        binding.homeProgress.visibility = if (busy && screen == Screen.HOME) View.VISIBLE else View.GONE
        binding.settingsButton.isEnabled = !busy
        consoleCards.forEach { card ->
            card.startButton.isEnabled = !busy
            card.wakeButton.isEnabled = !busy
        }
    }

    private fun showLogin() {
        showScreen(Screen.LOGIN)
        binding.loginError.visibility = View.GONE
        updateLoginControls()
    }

    private fun updateLoginControls() {
        val hasChallenge = challengeId != null
        binding.codeSection.visibility = if (hasChallenge) View.VISIBLE else View.GONE
        binding.editPhoneButton.visibility = if (hasChallenge) View.VISIBLE else View.GONE
        // The phone is locked whenever a challenge exists, so the code always matches
        // challengePhone.
        binding.phoneInput.isEnabled = !hasChallenge && !busy
        binding.editPhoneButton.isEnabled = !busy
        binding.otpInput.isEnabled = !busy
        binding.loginButton.isEnabled = !busy
        binding.loginButton.setText(
            when {
                // While busy the button shows busyLabel, which the caller sets first: sending or
                // verifying.
                busy -> busyLabel
                hasChallenge -> R.string.portal_verify
                else -> R.string.portal_send_code
            }
        )
        // Each screen has its own progress indicator, shown only while busy on that screen.
        binding.loginProgress.visibility = if (busy && screen == Screen.LOGIN) View.VISIBLE else View.GONE
        updateCountdown()
    }

    private fun clearChallenge() {
        amnSmsRetriever.clear()
        amnLastCode = ""
        challengeId = null
        challengePhone = ""
        expiresAt = 0L
        resendAt = 0L
        binding.otpInput.clearCode()
    }

    private fun showLoginError(message: String) {
        binding.loginError.text = message
        binding.loginError.visibility = View.VISIBLE
    }

    private fun showLoadingError(message: String) {
        binding.loadingProgress.visibility = View.GONE
        binding.loadingText.text = message
        binding.retryButton.visibility = View.VISIBLE
    }

    private fun showHomeMessage(message: String, error: Boolean) {
        binding.homeMessage.text = message
        binding.homeMessage.setTextColor(
            ContextCompat.getColor(this, if (error) R.color.portal_error else R.color.portal_blue_light)
        )
        binding.homeMessage.setBackgroundResource(
            if (error) R.drawable.portal_error_background else R.drawable.portal_input_background
        )
        binding.homeMessage.visibility = View.VISIBLE
    }

    private fun showScreen(value: Screen) {
        screen = value
        binding.loginScroll.visibility = if (value == Screen.LOGIN) View.VISIBLE else View.GONE
        binding.loadingSection.visibility = if (value == Screen.LOADING) View.VISIBLE else View.GONE
        binding.homeSection.visibility = if (value == Screen.HOME) View.VISIBLE else View.GONE
    }

    private fun updateCountdown() {
        // The remaining time is rounded up to whole seconds, e.g. 61500 ms gives (61500 + 999) /
        // 1000 = 62, shown as "01:02", and 1 ms still shows one second. Past resendAt the value is
        // held at 0.
        val seconds = ((resendAt - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L)
        binding.resendCountdown.text = if (seconds > 0L) {
            // Locale.US keeps the formatted digits ASCII so persianDigits can map each one.
            persianDigits(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60))
        } else {
            ""
        }
        // Resend becomes available only when the countdown reaches zero, and the click handler
        // checks resendAt again.
        binding.resendButton.isEnabled = !busy && seconds == 0L
    }

    private fun hideKeyboard() {
        val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(binding.root.windowToken, 0)
        currentFocus?.clearFocus()
    }

    private fun showKeyboard(view: View) {
        // Posting lets the focus change requested just before settle before the keyboard is asked
        // for.
        view.post {
            val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    companion object {
        /**
         * Bundle keys for the phone text and challenge fields written in onSaveInstanceState and
         * read in onCreate.
         */
        private const val STATE_PHONE = "portal.phone"
        private const val STATE_CHALLENGE = "portal.challenge"
        private const val STATE_CHALLENGE_PHONE = "portal.challenge_phone"
        private const val STATE_EXPIRES = "portal.expires"
        private const val STATE_RESEND = "portal.resend"

        // Maps ASCII digits to Extended Arabic-Indic (Persian) digits.
        fun persianDigits(value: String): String = buildString(value.length) {
            // Non-digit characters such as ':' pass through unchanged, so "01:02" keeps its colon
            // and only the four digits are shifted.
            value.forEach { char ->
                append(if (char in '0'..'9') char + ('۰' - '0') else char)
            }
        }
    }
}
