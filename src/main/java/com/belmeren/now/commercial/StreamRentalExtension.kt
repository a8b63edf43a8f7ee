/*
 * Adds an hour-based rental extension flow to a button. A click reads the stored balance, then
 * shows a dialog to pick hours with before and after end times, then calls attachHours after
 * confirming. All work runs through runAction, which allows only one coroutine at a time and turns
 * failures into error dialogs. The dialog field holds at most one dialog, since show() dismisses
 * the previous one. Callers should call close() when the screen goes away.
 */
package com.belmeren.now.commercial

import android.icu.text.DateFormat
import android.icu.util.ULocale
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belmeren.now.R
import com.belmeren.now.stream.AmnStreamDialog

import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StreamRentalExtension(
    private val activity: AppCompatActivity,
    private val button: View,
    private val storedSeconds: suspend () -> Double,
    private val rentalEnd: () -> Long,
    private val attachHours: suspend (Int) -> Unit
) {
    /**
     * The same flag picks Latin or Persian digits and a Gregorian or Persian calendar for every
     * number and time shown.
     */
    private val english = amnIsEnglish(activity)
    private val digits = NumberFormat.getIntegerInstance(if (english) Locale.US else Locale.forLanguageTag("fa-IR"))
    private val time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ULocale(if (english) "en_US@calendar=gregorian" else "fa_IR@calendar=persian"))
    /**
     * Holds the single running action; runAction ignores clicks while it is active.
     */
    private var task: Job? = null
    private var dialog: AmnStreamDialog? = null
    private var closed = false
    /**
     * True only while attachHours may be in flight, so dismissDialog leaves that call running.
     */
    private var submitting = false

    init {
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            runAction {
                val seconds = storedSeconds()
                val hours = wholeStoredHours(seconds)
                // Checked again because the activity may have finished while storedSeconds
                // suspended.
                if (canShow) {
                    if (hours < 1) showError(activity.getString(R.string.rental_extension_empty)) else showChoices(hours, seconds)
                }
            }
        }
    }

    /**
     * Rechecked after every suspension point, since any of these can become false while a
     * coroutine waits.
     */
    private val canShow get() = !closed && !activity.isFinishing && !activity.isDestroyed

    private fun runAction(action: suspend () -> Unit) {
        if (!canShow || task?.isActive == true) return
        task = activity.lifecycleScope.launch {
            // Disabled for the whole action so repeated taps cannot start a second request; the
            // finally block re-enables it only if the screen still exists.
            button.isEnabled = false
            try {
                action()
            } catch (error: CancellationException) {
                // Rethrown so cancellation from close() or dismissDialog() stops the coroutine
                // instead of showing an error dialog.
                throw error
            } catch (error: Exception) {
                if (canShow) {
                    val reason = if (error is PlayFailure || error is IllegalStateException || error is IllegalArgumentException) error.message else null
                    // Only messages containing Persian/Arabic letters are passed on to the user
                    val message = reason?.takeIf { item -> item.any { it.code in 0x0622..0x06CC } }
                    // When this is true, the message shows under the result title instead of the
                    // error title. For example, a PlayFailure with status 503 sets it even when
                    // its message is readable.
                    val uncertainCheckout = message == null || message == "نتیجه تمدید مشخص نیست . زمان اجاره را در مدیریت اجاره بررسی کنید ." || (error is PlayFailure && error.status >= 500)
                    showError(message?.let { amnNativeTranslate(activity, it) } ?: activity.getString(R.string.rental_extension_unsure), uncertainCheckout)
                }
            } finally {
                if (canShow) button.isEnabled = true
            }
        }
    }

    private fun show(item: AmnStreamDialog) {
        if (!canShow) return
        dialog?.dismiss()
        dialog = item
        // Replacing a dialog dismisses the old one, and its listener would otherwise clear the new
        // reference; the identity check prevents that.
        item.setOnDismissListener { if (dialog == item) dialog = null }
        item.show()
    }

    private fun showChoices(available: Int, balanceSeconds: Double) {
        val item = AmnStreamDialog(activity, R.string.rental_extension_title, R.drawable.amn_stream_time)
        val body = activity.layoutInflater.inflate(R.layout.amn_stream_extension, null)
        // Seconds become milliseconds, so 5400.5 becomes 5400500.
        body.findViewById<TextView>(R.id.amnStreamBalance).text = activity.amnPlayDuration((balanceSeconds * 1000).toLong())
        val recycler = body.findViewById<RecyclerView>(R.id.amnStreamHours)
        recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // Each selection rebinds the confirm action with this hour count and the end time it
        // displayed. For example, 3 hours adds 10,800,000 ms to that end.
        fun select(hours: Int) {
            val startedAt = rentalEnd()
            body.findViewById<TextView>(R.id.amnStreamEndBefore).text = activity.getString(R.string.amn_stream_end_before, time.format(Date(startedAt)))
            body.findViewById<TextView>(R.id.amnStreamEndAfter).text = activity.getString(R.string.amn_stream_end_after, time.format(Date(startedAt + hours * 3_600_000L)))
            item.primaryAction(activity.getString(R.string.rental_extension_confirm)) {
                runAction {
                    // The rental changed meanwhile; rebuild the choices from the current end time
                    if (rentalEnd() != startedAt) {
                        showChoices(available, balanceSeconds)
                        return@runAction
                    }
                    // Set before any suspension so a dismissDialog call during the request cannot
                    // cancel it.
                    submitting = true
                    try {
                        val progress = AmnStreamDialog(activity, R.string.amn_stream_checking_extension, R.drawable.amn_stream_time)
                        // Hiding the primary button leaves the progress dialog with no confirm
                        // action.
                        progress.findViewById<Button>(R.id.amnStreamPrimary).visibility = View.GONE
                        show(progress)
                        attachHours(hours)
                        if (canShow) {
                            progress.dismiss()
                            Toast.makeText(activity, activity.resources.getQuantityString(R.plurals.rental_extension_added_plural, hours, digits.format(hours)), Toast.LENGTH_SHORT).show()
                        }
                    } finally {
                        submitting = false
                    }
                }
            }
        }
        recycler.adapter = AmnHourChoices(available, digits, ::select)
        // Starts with 1 hour selected so the end times and confirm action are filled before the
        // dialog appears.
        select(1)
        item.body(body)
        item.secondaryAction(R.string.amn_stream_cancel)
        show(item)
    }

    private fun showError(detail: String, success: Boolean = false) {
        val item = AmnStreamDialog(activity, if (success) R.string.amn_stream_extension_result else R.string.amn_stream_extension_error, R.drawable.amn_stream_time)
        item.message(detail)
        item.primaryAction(activity.getString(R.string.amn_stream_ok)) {}
        show(item)
    }

    fun close() {
        // Set first so canShow turns false and any remaining step skips its UI work.
        closed = true
        // Unlike dismissDialog, this cancels even an in-flight submission.
        task?.cancel()
        dismissDialog()
        button.setOnClickListener(null)
    }

    fun dismissDialog() {
        if (!submitting) task?.cancel()
        dialog?.dismiss()
    }
}
