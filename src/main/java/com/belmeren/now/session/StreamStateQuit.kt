package com.belmeren.now.session

import com.belmeren.now.lib.QuitReason

/**
 * Stream state after a running session ended, carrying the [QuitReason].
 */
data class StreamStateQuit(val reason: QuitReason) : StreamState()
