/*
 * Tests PlayStreamGuard over a running rental. Before each test, startRental joins the PlayServer
 * and StandInConsole into a PlayTransport; after it, the transport, server and console are closed
 * and the origin property is cleared. The guard is given callbacks that count holds and resumes
 * and collect denial messages. Each test then checks how reaching the deadline, closing and
 * extending drive those callbacks.
 */
package com.belmeren.now.stream

import android.os.Looper
import android.os.SystemClock
import com.belmeren.now.commercial.PlayController
import com.belmeren.now.commercial.PlayFailure
import com.belmeren.now.commercial.PlayStreamGuard
import com.belmeren.now.commercial.PlayTransport
import com.belmeren.now.stubs.PlayServer
import com.belmeren.now.stubs.PortalServer
import com.belmeren.now.stubs.StandInConsole
import com.belmeren.now.stubs.shop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayStreamGuardTest {
    /**
     * The message the denial callback is expected to receive when the rental runs out.
     */
    private val rentalEnded = "\u0632\u0645\u0627\u0646 \u0627\u062c\u0627\u0631\u0647 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f ."
    private val console = StandInConsole(PortalServer.RP_REGIST_KEY)
    /**
     * Built with the test instance, and JUnit makes one instance per test, so every test gets its
     * own server.
     */
    private val play = PlayServer().serveApp()
    private lateinit var transport: PlayTransport
    private val denied = mutableListOf<String>()
    private var holds = 0
    private var resumes = 0

    @Before
    fun rent() {
        transport = startRental(play, console)
    }

    @After
    fun close() {
        transport.close()
        play.close()
        console.close()
        System.clearProperty(PlayServer.ORIGIN_PROPERTY)
    }

    /**
     * The { 0 } argument is passed as given. Holds, resumes and denials are recorded in the fields
     * above for the assertions.
     */
    private fun guard() = PlayStreamGuard(
        PlayController(RuntimeEnvironment.getApplication()), transport, { 0 }, { holds++ }, { resumes++ }, { denied += it }
    )

    /**
     * Starts the extension on the immediate main dispatcher, so it runs up to its first suspension
     * before async returns.
     */
    private fun extend(guard: PlayStreamGuard) = CoroutineScope(Dispatchers.Main.immediate).async { guard.extend(1) }

    /**
     * Unlike the polling helper elsewhere, this returns quietly after 1,000 rounds. The
     * getCompleted or getCompletionExceptionOrNull call that follows then throws if the extension
     * has not finished.
     */
    private fun awaitDone(extension: Deferred<Unit>) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (extension.isCompleted) return
            Thread.sleep(10)
        }
    }

    @Test
    fun theDeadlineDeniesOnceReachedAndNothingAfterClosing() {
        val guard = guard()
        val deadline = transport.deadline
        // One millisecond before the deadline play continues; at the deadline it is denied once.
        assertTrue(guard.checkDeadline(deadline - 1))
        assertFalse(guard.checkDeadline(deadline))
        assertEquals(listOf(rentalEnded), denied)
        // After beforeNativeClose no check passes and none adds a denial, so the list stays at
        // one.
        guard.beforeNativeClose()
        assertFalse(guard.checkDeadline(deadline - 1))
        assertFalse(guard.checkDeadline(deadline))
        assertEquals(1, denied.size)
    }

    @Test
    fun anExpiryDuringAnExtensionHoldsOnceAndTheConfirmedEndResumes() {
        val guard = guard()
        val before = transport.rentalClock!!.serverEnd
        val extension = extend(guard)
        // The attach call is in flight: reaching the deadline now holds playback instead of ending it.
        transport.deadline = SystemClock.elapsedRealtime()
        assertFalse(guard.checkDeadline())
        assertFalse(guard.checkDeadline())
        assertEquals(1, holds)
        awaitDone(extension)
        extension.getCompleted()
        assertEquals(1, resumes)
        assertTrue(denied.isEmpty())
        // An extension of 1 is expected to move the server end by 3,600,000 ms. The transport's
        // deadline is then taken from the clock's new local end.
        assertEquals(before + 3_600_000, transport.rentalClock!!.serverEnd)
        assertEquals(transport.rentalClock!!.elapsedEnd, transport.deadline)
    }

    @Test
    fun extendingARentalTheServerEndedDenies() {
        val guard = guard()
        // Marks the lease's session as ended on the server before extending. The extension must
        // then fail with rental_ended, deny once and never hold.
        play.shop.leases.getValue(transport.id).session.put("state", "ended")
        val extension = extend(guard)
        awaitDone(extension)
        assertEquals("rental_ended", (extension.getCompletionExceptionOrNull() as PlayFailure).code)
        assertEquals(listOf(rentalEnded), denied)
        assertEquals(0, holds)
    }
}
