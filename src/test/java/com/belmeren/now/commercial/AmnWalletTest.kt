/*
 * Exercises the page's wallet actions through BridgePage. Each test signs an account in, makes
 * shop orders through the app's API client, then sends bridge actions and reads their JSON
 * replies. The card test takes one transfer through a cancelled pick, a refused text file, a PDF
 * receipt, staff rejection, a second receipt and approval, switching accounts with signIn between
 * the customer and staff steps. The USDT test checks the invoice detail, clipboard copies and the
 * QR image served through the WebView's request interception, including that another account gets
 * nothing.
 */
package com.belmeren.now.commercial

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import com.belmeren.now.stubs.support
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmnWalletTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and server;
     * stop closes the server afterwards.
     */
    private val page = BridgePage()
    private val activity get() = page.activity

    @After
    fun stop() = page.close()

    /** Submits a receipt for transfer [id], answering the single-document picker with [name]. */
    private fun submit(id: String, note: String, name: String, type: String, bytes: ByteArray): JSONObject {
        // The action must be sent before answer: the picker is only started once the page's
        // request arrives, and answer waits until it has been.
        val sent = page.send("amn-transfer-submit", JSONObject().put("id", id).put("note", note))
        val picker = page.answer(data = Intent().setData(Documents.put(activity, name, type, bytes)))
        assertEquals(listOf("image/*", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // Uses reply rather than replyData so callers can also check failed submissions, such as
        // the text file below.
        return page.reply(sent)
    }

    @Test
    fun cardTransfersFromThePage() {
        // This account is only created here; the staff steps sign it in later by its phone.
        val staff = page.server.account("09120000001")
        val customer = page.signIn("09120000002")
        val id = page.order("card_transfer")
        // A USDT order is also made, so the transfer list has to filter by payment method; only
        // the card order's id may appear.
        page.order("crypto_usdt")
        assertEquals(listOf(id), page.data("amn-transfer-list").getJSONArray("orders").let { o -> (0 until o.length()).map { o.getJSONObject(it).getString("id") } })
        assertEquals("awaiting_receipt", page.data("amn-transfer-detail", JSONObject().put("id", id)).getJSONObject("transfer").getString("status"))
        val cancelled = page.send("amn-transfer-submit", JSONObject().put("id", id))
        page.answer(Activity.RESULT_CANCELED)
        // A cancelled picker is not an error: the reply is ok and only carries cancelled.
        assertTrue(page.replyData(cancelled).getBoolean("cancelled"))
        // A text file is no receipt.
        assertFalse(submit(id, "", "note.txt", "text/plain", byteArrayOf(1)).getBoolean("ok"))
        val pdf = "%PDF-1.4 receipt".toByteArray()
        // The note's surrounding spaces are trimmed (checked below), and the non-ASCII file name
        // passes through Uri.encode in Documents.
        val submitted = submit(id, " واریز از ملت ", "رسید.pdf", "application/pdf", pdf).getJSONObject("data").getJSONObject("transfer")
        assertEquals("submitted", submitted.getString("status"))
        assertEquals("واریز از ملت", submitted.getString("note"))
        // The server keeps the receipt keyed by transfer id, byte for byte as the picked document.
        assertArrayEquals(pdf, page.server.support.receipts.getValue(id).bytes)
        val opening = page.send("amn-transfer-file", JSONObject().put("id", id).put("name", "رسید.pdf"))
        // Opening a stored receipt starts a chooser; even when it is cancelled, the reply is ok
        // with empty data.
        assertEquals(Intent.ACTION_CHOOSER, page.answer(Activity.RESULT_CANCELED).action)
        assertEquals("{}", page.replyData(opening).toString())

        page.signIn(staff.phone)
        assertEquals(1, page.data("amn-staff-transfer-list").getJSONArray("transfers").length())
        assertEquals(customer.id, page.data("amn-staff-transfer-detail", JSONObject().put("id", id)).getJSONObject("transfer").getLong("userId"))
        val rejected = page.data("amn-staff-transfer-reject", JSONObject().put("id", id).put("reason", " مبلغ کم است ")).getJSONObject("transfer")
        assertEquals("rejected", rejected.getString("status"))
        assertEquals("مبلغ کم است", rejected.getString("reason"))
        // Once rejected, the transfer leaves the staff list, which held it while it was submitted.
        assertEquals(0, page.data("amn-staff-transfer-list").getJSONArray("transfers").length())

        page.signIn(customer.phone)
        // A rejected transfer accepts a new receipt from the customer.
        submit(id, "", "رسید دوم.jpg", "image/jpeg", byteArrayOf(-1, -40, -1))
        page.signIn(staff.phone)
        assertEquals("approved", page.data("amn-staff-transfer-approve", JSONObject().put("id", id)).getJSONObject("transfer").getString("status"))
        // A second approval of the same transfer is a conflict; post returns the raw reply, so its
        // status can be read.
        assertEquals(409, page.post("amn-staff-transfer-approve", JSONObject().put("id", id)).getInt("status"))
    }

    @Test
    fun usdtInvoicesFromThePage() {
        page.signIn("09120000002")
        // The card order comes first, so index 0 of the USDT list proves the card order is
        // filtered out.
        page.order("card_transfer")
        val id = page.order("crypto_usdt")
        assertEquals(id, page.data("amn-usdt-list").getJSONArray("orders").getJSONObject(0).getString("id"))
        val invoice = page.data("amn-usdt-detail", JSONObject().put("id", id)).getJSONObject("invoice")
        // The page gets the server's invoice unchanged, compared as whole JSON strings, so key
        // order counts too.
        assertEquals(page.server.support.invoices.getValue(id).toString(), invoice.toString())
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        for (field in listOf("address", "amountUsdt")) {
            // Each field is checked right after its own copy, since only the latest clip can be
            // read.
            page.data("amn-usdt-copy", JSONObject().put("field", field).put("value", invoice.getString(field)))
            assertEquals(invoice.getString(field), clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
        // The app's stored token fetches the QR straight from the server, giving the bytes the
        // page must receive.
        val token = activity.controller.api.store.read().getString("token")
        val served = URL("${page.server.origin}/wallet/crypto-invoices/$id/qr").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer $token") }.getInputStream().readBytes()
        // load asks the WebView client to intercept the asset URL, which must yield the same SVG
        // bytes.
        assertArrayEquals(served, page.load("amn-usdt-qr/$id.svg"))
        // Another account's invoice is not served.
        page.signIn("09120000003")
        // Null means the interception gave no response or a 404.
        assertNull(page.load("amn-usdt-qr/$id.svg"))
    }
}
