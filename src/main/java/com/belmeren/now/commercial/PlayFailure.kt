/*
 * A refused play-API call: the HTTP status, the server's error code and the message to show.
 */
package com.belmeren.now.commercial

import java.io.IOException

class PlayFailure(val status: Int, val code: String, override val message: String) : IOException(message)
