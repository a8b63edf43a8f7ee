/*
 * Reads the login code from an SMS through the Play services SMS Retriever. start() asks Play
 * services to listen for one message and registers a receiver for its broadcast; associate(id)
 * names the challenge the code belongs to. Once both a code and an id are known, the callback
 * gets them on the main thread. clear() stops listening and forgets both.
 */
package com.belmeren.now.commercial

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.belmeren.now.portal.englishDigits
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class PlaySmsRetriever(context: Context, private val onCode: (String, String) -> Unit) {
    private val context = context.applicationContext
    private var receiver: BroadcastReceiver? = null
    private var challengeId: String? = null
    private var pendingCode: String? = null

    fun start() {
        clear()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                if (status?.statusCode != CommonStatusCodes.SUCCESS) return
                val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                // The first run of exactly five digits, in any of the scripts englishDigits reads.
                pendingCode = CODE.find(message.englishDigits())?.value ?: return
                deliver()
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED
        )
        this.receiver = receiver
        // Without Play services no SMS arrives and the code is typed by hand.
        try {
            SmsRetriever.getClient(context).startSmsRetriever()
        } catch (_: Exception) {
        }
    }

    fun associate(id: String) {
        challengeId = id
        deliver()
    }

    fun clear() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        challengeId = null
        pendingCode = null
    }

    private fun deliver() {
        val id = challengeId ?: return
        val code = pendingCode ?: return
        pendingCode = null
        onCode(id, code)
    }

    private companion object {
        val CODE = Regex("(?<![0-9])[0-9]{5}(?![0-9])")
    }
}
