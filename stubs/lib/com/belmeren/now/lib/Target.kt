/*
 * Stand-in for the console's native streaming library: the kinds of console it can stream from,
 * stored and exported by name.
 */
package com.belmeren.now.lib

enum class Target(val isPS5: Boolean) {
    PS4(false),
    PS5(true),
}

/** Why a session could not be created; the stream screen shows entry [ordinal] of stream_create_errors. */
enum class CreateError { UNKNOWN, CONNECTION_FAILED, REGIST_KEY_REJECTED }

/** Why a running session ended; the stream screen shows entry [ordinal] of stream_quit_reasons. */
enum class QuitReason { STOPPED, CONNECTION_LOST, SESSION_REFUSED, TIMEOUT }
