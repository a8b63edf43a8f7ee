/*
 * Runs one queued rental reminder in the background. enqueue schedules a job that needs a network
 * and carries the reminder's extras. onStartJob dequeues that work, reads it back, loads the
 * recipient's stored session and fetches the live session. It delivers a notification only if the
 * reminder still matches and notifications are allowed. Coroutine work is kept in work so
 * onStopJob can cancel it, and the whole scope is cancelled when the service is destroyed.
 */
package com.belmeren.now.commercial

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class AmnRentalReminderJob : JobService() {
    /**
     * SupervisorJob keeps one failed run from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = scope.launch(block = {
            try {
                val item = params.dequeueWork() ?: return@launch jobFinished(params, false)
            val reminder = AmnRentalReminder.read(item.intent::getStringExtra) ?: return@launch jobFinished(params, false)
            val api = PlayApi(applicationContext)
            val session = api.store.read().takeIf { amnSupportRecipientMatches(it, reminder.recipient) }
                ?: return@launch jobFinished(params, false)
            // A null here, including a run that comes before the five-minute mark, finishes with a
            // reschedule requested, unlike the other early exits.
            val remaining = reminder.remaining(api.accountRequest("sessions/current", session.getString("token")).optJSONObject("session"), System.currentTimeMillis())
                ?: return@launch jobFinished(params, true)
            val notices = AmnRentalNotifications(applicationContext)
            if (notices.allowed) {
            // Delivery is cut off once the grace period would have ended.
            withTimeoutOrNull(remaining) { notices.deliver(reminder) }
            }
            jobFinished(params, false)
            } catch (_: Throwable) {
                // Any thrown failure asks the scheduler to retry.
                jobFinished(params, true)
            }
        })
        // Returning true tells the scheduler the work continues after this returns; jobFinished
        // inside the coroutine ends it.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean { work?.cancel(); return true }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    companion object {
        /**
         * Every reminder uses this single job id.
         */
        private const val id = 41376
        internal fun enqueue(context: Context, reminder: AmnRentalReminder) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            @Suppress("NewApi") val builder = JobInfo.Builder(id, ComponentName(context, AmnRentalReminderJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val work = JobWorkItem(reminder.writeTo(Intent()))
            // Expedited first on API 31+; a rejected expedited job is retried as a regular one.
            if (Build.VERSION.SDK_INT >= 31) {
                if (scheduler.enqueue(builder.setExpedited(true).build(), work) == JobScheduler.RESULT_SUCCESS) return
                builder.setExpedited(false)
            }
            scheduler.enqueue(builder.build(), work)
        }
    }
}
