package com.belmeren.now.commercial

import android.net.Uri

/**
 * Result of a checkout: the URL to open, if any, and the transfer and invoice ids, if any.
 */
internal data class AmnCheckoutResult(val url: Uri?, val transferId: String? = null, val invoiceId: String? = null)
