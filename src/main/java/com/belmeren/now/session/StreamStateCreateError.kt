package com.belmeren.now.session

import com.belmeren.now.lib.CreateError

/**
 * Stream state for a failed create, carrying the [CreateError].
 */
data class StreamStateCreateError(val error: CreateError) : StreamState()
