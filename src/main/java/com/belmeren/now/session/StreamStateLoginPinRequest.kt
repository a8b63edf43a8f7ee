package com.belmeren.now.session

/**
 * Stream state asking for a login PIN; [pinIncorrect] tells whether the previous PIN was wrong.
 */
data class StreamStateLoginPinRequest(val pinIncorrect: Boolean) : StreamState()
