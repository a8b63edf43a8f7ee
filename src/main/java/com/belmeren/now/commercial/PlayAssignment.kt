/*
 * Holds the registered host, its manual route and a direct-connection flag together.
 */
package com.belmeren.now.commercial

import com.belmeren.now.common.SerializedManualHost
import com.belmeren.now.common.SerializedRegisteredHost

class PlayAssignment(
  val host: SerializedRegisteredHost,
  val route: SerializedManualHost,
  val direct: Boolean,
)
