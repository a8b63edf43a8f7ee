/*
 * Base type for stream states; each subclass carries its own data.
 */
package com.belmeren.now.session

sealed class StreamState
