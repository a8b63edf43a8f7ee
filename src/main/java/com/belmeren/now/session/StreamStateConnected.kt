package com.belmeren.now.session

/**
 * Stream state once the console accepted the session and the stream shows.
 */
object StreamStateConnected : StreamState()
