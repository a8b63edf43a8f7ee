/*
 * Packs two unrelated jobs into one Runnable, chosen by classId: a bridge post hand-off to
 * PlayActivity.Bridge.launchPost, or one transport upload attempt. The private constructor stores
 * everything in generic fields, and the public constructors fix which field holds which value, so
 * run() casts them back in the same layout.
 */
package com.belmeren.now.commercial

import android.net.ConnectivityManager
import androidx.constraintlayout.core.Cache
import androidx.core.view.inputmethod.`InputConnectionCompat$$ExternalSyntheticLambda0`
import com.google.android.datatransport.runtime.AutoValue_TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.`Uploader$$ExternalSyntheticLambda2`
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationException
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

/**
 * Runnable shared by the bridge's post hand-off (classId 0) and the transport uploader (classId 1).
 */
class PlayActivityBridgeExternalSyntheticLambda0 private constructor(
    private val classId: Int,
    private val owner: Any,
    private val argument: Any,
    private val extra: Any,
    private val number: Int
) : Runnable {

    /**
     * Sets classId 1; the completion runnable goes in extra and the attempt count in number.
     */
    constructor(uploader: Uploader, context: AutoValue_TransportContext, attempt: Int, runnable: Runnable) :
        this(1, uploader, context, runnable, attempt)

    /**
     * Sets classId 0, with the action in argument, the encoded text in extra and the id in number.
     */
    constructor(activity: PlayActivity, action: String, encoded: String, id: Int) :
        this(0, activity, action, encoded, id)

    override fun run() {
        when (classId) {
            0 -> PlayActivity.Bridge.launchPost(owner as PlayActivity, argument as String, extra as String, number)
            else -> {
                val uploader = owner as Uploader
                val context = argument as AutoValue_TransportContext
                var attempt = number
                val runnable = extra as Runnable
                val guard: SynchronizationGuard = uploader.guard
                try {
                    val eventStore: EventStore = uploader.eventStore
                    (guard as SQLiteEventStore).runCriticalSection(`InputConnectionCompat$$ExternalSyntheticLambda0`(3, eventStore))
                    val activeNetworkInfo = (uploader.context.getSystemService("connectivity") as ConnectivityManager)
                        .activeNetworkInfo
                    // With an active, connected network, the upload is handed to logAndUpdateState
                    // and the method returns; the finally block still runs the completion
                    // runnable.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        uploader.logAndUpdateState(context, attempt)
                        return
                    }
                    guard.runCriticalSection(`Uploader$$ExternalSyntheticLambda2`(uploader, context, attempt))
                } catch (e: SynchronizationException) {
                    val workScheduler: Cache = uploader.workScheduler
                    attempt++
                    workScheduler.schedule(context, attempt, false)
                } finally {
                    // Runs on every path, including the early return and the rescheduling branch,
                    // so the completion runnable is always called exactly once.
                    runnable.run()
                }
            }
        }
    }
}
