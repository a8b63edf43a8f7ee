/*
 * A console card of the portal: the id of its manual route and the label shown on it.
 */
package com.belmeren.now.portal

data class PortalConsole(val id: Long, val title: String)
